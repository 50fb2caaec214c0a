/*
 * Reports a failed delete-all of the call log through CrashInDebug under the CallLogListPresenter
 * tag.
 */
package com.lanvino.voip.ui.main.calllog

import com.lanvino.common.util.CrashInDebug

import io.reactivex.functions.Consumer

object DeleteAllError : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        CrashInDebug.with("CallLogListPresenter", "DELETE ALL entities from DB error", e)
    }
}
