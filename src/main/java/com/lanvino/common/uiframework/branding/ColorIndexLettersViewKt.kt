/*
 * Colours an IndexLettersView from two fixed brand settings: the default brand colour becomes its
 * background and the brand tint becomes its text colour.
 */
@file:JvmName("ColorIndexLettersViewKt")

package com.lanvino.common.uiframework.branding

import android.graphics.Color
import android.graphics.Rect

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.customelements.internal.views.indexer.IndexLettersView
import com.lanvino.common.uiframework.coloring.Coloring

fun colorIndexLettersView(
	indexLettersView: IndexLettersView,
	settings : ISettingsReader<ESetting>,
) {
	val backgroundColor = Coloring.decodeColor(settings.getStr(ESetting.ColorBrandDefault))
	val textColor = Coloring.decodeColor(settings.getStr(ESetting.ColorBrandTint))

	indexLettersView.apply {
		// The new background keeps the old one's bounds, or an empty Rect when there is no
		// background, with Color.TRANSPARENT as the first colour.
		this.background =
			Coloring.createBackgroundDrawable(
				Color.TRANSPARENT,
				backgroundColor,
				background?.bounds ?: Rect()
			)

		this.setTextColor(textColor)
	}
}
