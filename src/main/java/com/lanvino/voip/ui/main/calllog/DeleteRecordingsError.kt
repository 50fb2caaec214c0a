/*
 * Reports a failure while deleting a group's recording files from storage, using CrashInDebug
 * under the presenter tag.
 */
package com.lanvino.voip.ui.main.calllog

import com.lanvino.common.util.CrashInDebug

internal object DeleteRecordingsError : (Throwable) -> Unit {

    override fun invoke(p1: Throwable) {
        CrashInDebug.with("CallLogListPresenter", "DELETE recording files from storage error", p1)
    }
}
