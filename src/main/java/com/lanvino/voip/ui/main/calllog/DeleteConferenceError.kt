/*
 * Reports a failed deletion of conference call log entries through CrashInDebug for
 * onMenuDeleteConference.
 */
package com.lanvino.voip.ui.main.calllog

import com.lanvino.common.util.CrashInDebug

internal object DeleteConferenceError : (Throwable) -> Unit {
    override fun invoke(p1: Throwable) {
        CrashInDebug.with("CallLogListPresenter", "DELETE CONFERENCE entities from DB error", p1)
    }

}
