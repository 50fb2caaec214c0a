/*
 * Logs a warning-level success message when onMenuDelete's database deletion of a group's entities
 * succeeds.
 */
package com.lanvino.voip.ui.main.calllog

import com.lanvino.common.util.Log

import kotlin.Unit

internal object DeleteEntitiesSuccess : (Unit) -> Unit {

    override fun invoke(p1: Unit) {
        Log.w("CallLogListPresenter", "DELETE entities from DB finished successfully")
    }
}
