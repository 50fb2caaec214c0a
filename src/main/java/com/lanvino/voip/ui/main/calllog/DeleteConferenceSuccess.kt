/*
 * Logs a warning-level success message once onMenuDeleteConference has deleted the conference
 * entries from the database.
 */
package com.lanvino.voip.ui.main.calllog

import com.lanvino.common.util.Log

import kotlin.Unit

internal object DeleteConferenceSuccess : (Unit) -> Unit {
    override fun invoke(p1: Unit) {
        Log.w("CallLogListPresenter", "DELETE CONFERENCE entities from DB finished successfully")
    }

}
