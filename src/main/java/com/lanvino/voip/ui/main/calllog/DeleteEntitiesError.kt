/*
 * Reports a failed database deletion of a group's call log entities through CrashInDebug for
 * onMenuDelete.
 */
package com.lanvino.voip.ui.main.calllog

import com.lanvino.common.util.CrashInDebug

internal object DeleteEntitiesError : (Throwable) -> Unit {

    override fun invoke(p1: Throwable) {
        CrashInDebug.with("CallLogListPresenter", "DELETE entities from DB error", p1)
    }
}
