package com.lanvino.common.uiframework.branding

import android.widget.TextView

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.uiframework.coloring.Coloring

fun colorTextContrasted(view: TextView, colorSetting: ESetting, settings: ISettingsReader<ESetting>) {
	val brandColor = Coloring.decodeColor(settings.getStr(colorSetting))
	// The text takes the contrast of the brand color, not the brand color itself.
	val textColor = Coloring.getContrastColor(brandColor)
	view.setTextColor(textColor)
}

/**
 * Marks a TextView field whose text takes the contrast colour of [value] (see [colorTextContrasted]).
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class ColorTextContrasted(val value: ESetting)
