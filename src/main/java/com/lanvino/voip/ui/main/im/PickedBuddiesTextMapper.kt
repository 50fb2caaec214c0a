/*
 * Copies shared text from the picker result's opaque payload into the given bundle, under the
 * text-edit key, and returns that same bundle.
 */
package com.lanvino.voip.ui.main.im

import android.os.Bundle

import com.lanvino.voip.ui.shared.pickers.BuddyPickerScreen

import io.reactivex.functions.Function

internal class PickedBuddiesTextMapper(private val message: BuddyPickerScreen.Result) : Function<Bundle, Bundle> {
    override fun apply(t: Bundle): Bundle {
        with(t) {
            message.opaquePayload?.run {
                val sharedText = getString("KEY_SHARE_TEXT_VALUE")

                if (!sharedText.isNullOrEmpty()) {
                    // Inside `run`, `this` is the payload, so `t` names the input bundle
                    // explicitly.
                    t.putString("KEY_TEXT_FOR_TEXT_EDIT", sharedText)
                }
            }

            return this
        }
    }
}
