package com.lanvino.common.uiframework.branding

import android.content.res.ColorStateList
import android.graphics.Rect
import android.view.ViewGroup

import androidx.core.graphics.drawable.DrawableCompat

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.uiframework.coloring.Coloring
import com.google.android.material.tabs.TabLayout

fun colorTabLayout(tabLayout: TabLayout, settings: ISettingsReader<ESetting>) {
	val backgroundColor = Coloring.decodeColor(settings.getStr(ESetting.ColorAuxNavBar))
	val textColor = Coloring.getContrastColor(backgroundColor)
	val iconColor = Coloring.decodeColor(settings.getStr(ESetting.ColorFilterIcon))
	val highlightColor = Coloring.decodeColor(settings.getStr(ESetting.ColorSegControl))
	val buttonsAndSegmentColor = Coloring.decodeColor(settings.getStr(ESetting.ColorBrandDefault))

	tabLayout.setBackgroundColor(backgroundColor)
	// A selected tab sits on the segment colour, so its text and icon take that colour's contrast.
	val selectedColor = Coloring.getContrastColor(buttonsAndSegmentColor)
	tabLayout.setTabTextColors(textColor, selectedColor)
	tabLayout.setSelectedTabIndicatorColor(highlightColor)

	/* Change background of every tab (except text color) */
	val tabStrip = tabLayout.getChildAt(0) as ViewGroup
	// Relies on the first child being the strip of tab views; each tab is cast to ViewGroup and
	// throws if it is not.
	for (i in 0 until tabStrip.childCount) {
		val tabView = tabStrip.getChildAt(i)
		tabView as ViewGroup
		// A tab with no background gets null bounds; otherwise the new drawable keeps the old
		// bounds.
		val bounds: Rect? = if (tabView.background != null) {
			tabView.background?.bounds
		} else {
			null
		}
		tabView.background = Coloring.createBackgroundDrawable(0, buttonsAndSegmentColor, bounds)
	}

	/* Change color of every icon bit in tabs */
	val states = arrayOf(
		intArrayOf(android.R.attr.state_selected),
		intArrayOf()
	)
	// Selected icons take the selected text color; the empty state set matches every state, so it
	// must stay last.
	val colors = intArrayOf(
		selectedColor,
		iconColor
	)
	val darkWhiteIconsList = ColorStateList(states, colors)
	for (i in 0 until tabLayout.tabCount) {
		val iconDrawable = tabLayout.getTabAt(i)?.icon
		if (iconDrawable != null) {
			DrawableCompat.setTintList(DrawableCompat.wrap(iconDrawable), darkWhiteIconsList)
		}
	}
}

/**
 * Marks a TabLayout field colored from the navigation bar, filter icon and segment settings (see [colorTabLayout]).
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class ColorTabLayout
