package com.lanvino.common.uiframework.lists.recycler

import android.view.View
import com.lanvino.common.ui.PackedColor

/** [setRippleOnTouchBounded] called on the view: a ripple of [packedColor] kept inside its bounds. */
fun View.setRippleOnTouchBounded(packedColor: PackedColor) = setRippleOnTouchBounded(this, packedColor)
