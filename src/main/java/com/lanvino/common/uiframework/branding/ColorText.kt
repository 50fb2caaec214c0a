package com.lanvino.common.uiframework.branding

import android.widget.TextView

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.uiframework.coloring.Coloring

fun colorText(textView: TextView, colorSetting: ESetting, settings: ISettingsReader<ESetting>) {
	// The text uses the setting color directly, with no contrast adjustment.
	textView.setTextColor(Coloring.decodeColor(settings.getStr(colorSetting)))
}

/**
 * Marks a TextView field whose text takes the colour of [value] (see [colorText]).
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class ColorText(val value: ESetting)
