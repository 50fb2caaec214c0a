/*
 * Passes a state only when it equals Foreground; Background and any other value are rejected,
 * mirroring IsBackground.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.modules.android.BackgroundOrForegroundState

import io.reactivex.functions.Predicate

object IsForeground : Predicate<BackgroundOrForegroundState> {
    override fun test(it: BackgroundOrForegroundState): Boolean {
        return it == BackgroundOrForegroundState.Foreground
    }
}
