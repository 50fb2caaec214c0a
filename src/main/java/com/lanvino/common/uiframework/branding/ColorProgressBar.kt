/*
 * Tints a ProgressBar with one decoded colour setting; colorSeekBar reuses it, and the annotation
 * marks fields to be tinted this way.
 */
package com.lanvino.common.uiframework.branding

import android.content.res.ColorStateList
import android.widget.ProgressBar

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.uiframework.coloring.Coloring

fun colorProgressBar(
	progressBar: ProgressBar,
	colorSetting: ESetting,
	settings: ISettingsReader<ESetting>
) {
	val color = Coloring.decodeColor(settings.getStr(colorSetting))
	// Both the indeterminate and the progress tint get the same colour, so the bar shows it in
	// either mode.
	progressBar.indeterminateTintList = ColorStateList.valueOf(color)
	progressBar.progressTintList = ColorStateList.valueOf(color)
}

/**
 * Marks a ProgressBar field tinted with [value] (see [colorProgressBar]).
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class ColorProgressBar(val value: ESetting)
