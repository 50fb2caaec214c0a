/*
 * Builds the ripple backgrounds and decodes the selection colors used by RecyclerToolkit.
 */
@file:JvmName("RecyclerToolkitKt")

package com.lanvino.common.uiframework.lists.recycler

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.RippleDrawable
import android.view.View
import com.lanvino.common.ui.PackedColor
import com.lanvino.common.uiframework.coloring.Coloring

fun setRippleOnTouchBounded(view: View, packedColor: PackedColor) {
	// The mask only limits the ripple to the view's bounds; its white color is not drawn.
	val mask = ColorDrawable(Color.WHITE)
	val stateList = ColorStateList.valueOf(packedColor.value)
	view.background = RippleDrawable(stateList, null, mask)
}

/**
 * Any alpha in the decoded color is replaced by full opacity, so 0x80336699 becomes 0xFF336699.
 */
internal fun getSelectionColor(colorString: String): PackedColor {
	// force the color to be fully opaque
	val color = Coloring.decodeColor(colorString) or 0xff000000.toInt()
	return PackedColor(color)
}
