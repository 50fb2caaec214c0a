package com.lanvino.common.uiframework.branding

import android.widget.ImageView

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.uiframework.coloring.Coloring

fun colorLogo(
	imageView: ImageView,
	colorSetting: ESetting,
	settings: ISettingsReader<ESetting>,
	coloring: Coloring
) {
	// Raw logo images skip tinting; otherwise the current drawable is replaced by a recolored one.
	if (!settings.getBool(ESetting.UseRawLogoImages)) {
		imageView.setImageDrawable(
			coloring.colorDrawable(
				imageView.drawable,
				Coloring.decodeColor(settings.getStr(colorSetting))
			)
		)
	}
}

/**
 * Marks a logo ImageView field recolored with [value] unless raw logo images are used (see [colorLogo]).
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class ColorLogo(val value: ESetting)
