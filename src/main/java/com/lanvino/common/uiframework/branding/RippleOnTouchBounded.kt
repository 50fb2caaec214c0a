package com.lanvino.common.uiframework.branding

import android.view.View

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.ui.PackedColor
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.lists.recycler.setRippleOnTouchBounded

fun rippleOnTouchBounded(view: View, colorSetting: ESetting, settings: ISettingsReader<ESetting>) {
	val touchColor = Coloring.decodeColor(settings.getStr(colorSetting))
	// Bounded ripple drawing is left to the recycler list extension, using the decoded setting
	// color.
	view.setRippleOnTouchBounded(PackedColor(touchColor))
}

/**
 * Marks a view field that shows a ripple of [value] inside its bounds when touched (see [rippleOnTouchBounded]).
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class RippleOnTouchBounded(val value: ESetting)
