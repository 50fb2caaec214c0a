package com.lanvino.common.uiframework.branding

import android.widget.ImageView

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.uiframework.coloring.Coloring

fun colorImageViewWithContrastTintBothForNormalAndClicked(
	imageView : ImageView,
	normalTintSetting : ESetting,
	backgroundOnTouchSetting : ESetting,
	settings : ISettingsReader<ESetting>,
	coloring : Coloring
) {
	// Builds from the view's current drawable, so the image must already be set; both colors are
	// read from branding settings.
	imageView.setImageDrawable(coloring.createStateListDrawableWithContrastTintBothForNormalAndWhenClicked(
		Coloring.decodeColor(settings.getStr(normalTintSetting)),
		Coloring.decodeColor(settings.getStr(backgroundOnTouchSetting)),
		imageView.drawable
	))
}

/**
 * Marks an ImageView field whose drawable is tinted with [normalTint] and takes a contrast tint on [backgroundOnTouch] when pressed (see [colorImageViewWithContrastTintBothForNormalAndClicked]).
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class ColorImageViewWithContrastTintBothForNormalAndClicked(val backgroundOnTouch: ESetting, val normalTint: ESetting)
