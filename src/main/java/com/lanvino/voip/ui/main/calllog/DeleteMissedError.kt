/*
 * Reports a failed delete of missed and blocked call log entries through CrashInDebug for
 * onMenuDeleteMissed.
 */
package com.lanvino.voip.ui.main.calllog

import com.lanvino.common.util.CrashInDebug

import io.reactivex.functions.Consumer

object DeleteMissedError : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        CrashInDebug.with("CallLogListPresenter", "DELETE MISSED entities from DB error", e)
    }
}
