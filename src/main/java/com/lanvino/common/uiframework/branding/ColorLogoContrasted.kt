/*
 * Recolours a logo ImageView with a normal colour and a contrast tint for touch, both read from
 * settings, unless UseRawLogoImages is on. The annotation names the two settings so a field can be
 * coloured at runtime.
 */
package com.lanvino.common.uiframework.branding

import android.widget.ImageView

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.uiframework.coloring.Coloring

fun colorLogoContrasted(
	imageView: ImageView,
	normalColorSetting: ESetting,
	touchedColorSetting: ESetting,
	settings: ISettingsReader<ESetting>,
	coloring: Coloring
) {
	// With raw logos enabled the view keeps its drawable untouched.
	if (!settings.getBool(ESetting.UseRawLogoImages)) {
		// The current drawable is the input, so the image must be set before this call.
		imageView.setImageDrawable(
			coloring.createStateListDrawableWithContrastTintBothForNormalAndWhenClicked(
				Coloring.decodeColor(settings.getStr(normalColorSetting)),
				Coloring.decodeColor(settings.getStr(touchedColorSetting)),
				imageView.drawable
			)
		)
	}
}

/**
 * Marks a logo ImageView field with [normalColor] normally and a contrast tint on [touchedColor] when touched (see [colorLogoContrasted]).
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class ColorLogoContrasted(val normalColor: ESetting, val touchedColor: ESetting)
