/*
 * Reports an error from deletePttCall's per-item PTT delete stream through CrashInDebug under the
 * CallLogListPresenter tag.
 */
package com.lanvino.voip.ui.main.calllog

import com.lanvino.common.util.CrashInDebug

import io.reactivex.functions.Consumer

object DeletePttCallErrorHandler : Consumer<Throwable> {

    override fun accept(e: Throwable) {
        CrashInDebug.with("CallLogListPresenter", "DELETED ptt group stream", e)
    }
}
