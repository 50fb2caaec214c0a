/*
 * Sets a TabsLayout's bar background and icon colours from the tab bar, tab icon and selection
 * settings.
 */
package com.lanvino.common.uiframework.branding

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.customelements.internal.views.tabs.TabsLayout
import com.lanvino.common.uiframework.coloring.Coloring

fun colorTabsLayout(tabsLayout: TabsLayout, settings : ISettingsReader<ESetting>) {
	// OR with 0xFF000000 forces full alpha, so the active icon and selector line stay opaque even
	// when the selection setting has transparency; iconHighlight keeps the raw value.
	val color = Coloring.decodeColor(settings.getStr(ESetting.ColorSelection)) or 0xFF000000.toInt()
	val atomColor = Coloring.decodeColor(settings.getStr(ESetting.ColorTabIcon))
	val selectedColor = Coloring.decodeColor(settings.getStr(ESetting.ColorSelection))
	tabsLayout.setBackgroundColor(Coloring.decodeColor(settings.getStr(ESetting.ColorTabBar)))
	tabsLayout.iconColorNormal = atomColor
	tabsLayout.iconColorActive = color
	tabsLayout.iconHighlight = selectedColor
	tabsLayout.selectorLineColor = color
}
