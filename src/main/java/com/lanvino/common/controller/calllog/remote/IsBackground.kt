/*
 * Passes a state only when it equals Background; Foreground and any other value are rejected,
 * mirroring IsForeground.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.modules.android.BackgroundOrForegroundState

import io.reactivex.functions.Predicate

object IsBackground : Predicate<BackgroundOrForegroundState> {
    override fun test(it: BackgroundOrForegroundState): Boolean {
        return it == BackgroundOrForegroundState.Background
    }
}
