/*
 * Hands failures of the resume-time put to CrashInDebug, tagged with the presenter's name.
 */
package com.lanvino.voip.ui.main.calllog.broadworks

import com.lanvino.common.util.CrashInDebug

import io.reactivex.functions.Consumer

internal object ScreenResumedErrorConsumer : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        CrashInDebug.with("BroadWorksCallLogListPresenter", e)
    }
}
