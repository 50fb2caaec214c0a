/*
 * Holds a settings reader so callers can get decoded brand and selection colors and color views
 * without passing the settings each time. Each method forwards to a function of the same name that
 * takes the settings as an extra argument. The color properties decode their setting again on
 * every read.
 */
package com.lanvino.common.uiframework.branding

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.ui.PackedColor
import com.lanvino.common.uiframework.coloring.Coloring
import com.google.android.material.tabs.TabLayout

class Branding(
    private val settings: ISettingsReader<ESetting>
) {

	/**
	 * Same decoded value as BrandColors.colorBrandTint, wrapped in PackedColor.
	 */
	val colorBrandTint: PackedColor
        get() = PackedColor(Coloring.decodeColor(settings.getStr(ESetting.ColorBrandTint)))

	val selectionColor: PackedColor
		get() = PackedColor(Coloring.decodeColor(settings.getStr(ESetting.ColorSelection)))

	fun colorText(textView: TextView, colorSetting: ESetting) {
		colorText(textView, colorSetting, settings)
	}

	fun colorProgressBar(progressBar: ProgressBar, colorSetting: ESetting) {
		colorProgressBar(progressBar, colorSetting, settings)
	}

    fun colorTabLayout(tabLayout: TabLayout) {
        colorTabLayout(tabLayout, settings)
    }

	fun rippleOnTouchBounded(view: View, color: ESetting) {
		rippleOnTouchBounded(view, color, settings)
	}
}
