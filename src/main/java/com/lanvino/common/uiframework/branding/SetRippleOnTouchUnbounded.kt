/*
 * Gives a view a one-colour ripple as its background, replacing any existing background.
 */
package com.lanvino.common.uiframework.branding

import android.content.res.ColorStateList
import android.graphics.drawable.RippleDrawable
import android.view.View

import com.lanvino.common.ui.PackedColor

fun setRippleOnTouchUnbounded(view: View, packedColor: PackedColor) {
	val states = ColorStateList.valueOf(packedColor.value)
	// Without content or mask the ripple is unbounded.
	view.background = RippleDrawable(states, null, null)
}
