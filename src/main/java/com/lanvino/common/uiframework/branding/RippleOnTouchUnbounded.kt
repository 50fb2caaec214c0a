package com.lanvino.common.uiframework.branding

import android.view.View

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.ui.PackedColor
import com.lanvino.common.uiframework.coloring.Coloring

fun rippleOnTouchUnbounded(view: View, colorSetting: ESetting, settings: ISettingsReader<ESetting>) {
	val touchColor = Coloring.decodeColor(settings.getStr(colorSetting))
	// Same as the bounded variant, but the view background becomes an unbounded ripple.
	setRippleOnTouchUnbounded(view, PackedColor(touchColor))
}

/**
 * Marks a view field that shows an unbounded ripple of [value] when touched (see [rippleOnTouchUnbounded]).
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class RippleOnTouchUnbounded(val value: ESetting)
