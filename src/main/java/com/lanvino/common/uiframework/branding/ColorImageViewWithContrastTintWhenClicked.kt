/*
 * Builds a pressed-state drawable for an ImageView from two colour settings, the normal tint and
 * the background shown on touch, each read as a string and decoded by Coloring. The annotation
 * records the same two settings on a field for lookup at runtime.
 */
package com.lanvino.common.uiframework.branding

import android.widget.ImageView

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.uiframework.coloring.Coloring

fun colorImageViewWithContrastTintWhenClicked(
	imageView : ImageView,
	normalTintSetting : ESetting,
	backgroundOnTouchSetting : ESetting,
	settings : ISettingsReader<ESetting>,
	coloring : Coloring
) {
	// imageView.drawable is read before being replaced, so the view must already hold its source
	// image when this runs.
	imageView.setImageDrawable(coloring.createStateListDrawableWithContrastTintWhenClicked(
		Coloring.decodeColor(settings.getStr(normalTintSetting)),
		Coloring.decodeColor(settings.getStr(backgroundOnTouchSetting)),
		imageView.drawable
	))
}

/**
 * Marks an ImageView field tinted with [normalTint], switching to the contrast of [backgroundOnTouch] while pressed (see [colorImageViewWithContrastTintWhenClicked]).
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class ColorImageViewWithContrastTintWhenClicked(val backgroundOnTouch: ESetting, val normalTint: ESetting)
