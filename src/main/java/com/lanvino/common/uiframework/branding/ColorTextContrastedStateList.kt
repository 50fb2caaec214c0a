package com.lanvino.common.uiframework.branding

import android.widget.TextView

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.uiframework.coloring.Coloring

fun colorTextContrastedStateList(
	view: TextView,
	normalColorSetting: ESetting,
	backgroundOnTouchSetting: ESetting,
	settings: ISettingsReader<ESetting>
) {
	// Unlike colorTextContrasted, no contrast is computed here before the two setting colors are
	// passed on.
	view.setTextColor(Coloring.createContrastStateColors(
		Coloring.decodeColor(settings.getStr(normalColorSetting)),
		Coloring.decodeColor(settings.getStr(backgroundOnTouchSetting))
	))
}

/**
 * Marks a TextView field with [normalColor] text that turns to contrast on [backgroundOnTouch] when pressed (see [colorTextContrastedStateList]).
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class ColorTextContrastedStateList(val backgroundOnTouch: ESetting, val normalColor: ESetting)
