/*
 * Colours a SeekBar: the bar through colorProgressBar, then the thumb with the same setting.
 */
package com.lanvino.common.uiframework.branding

import android.graphics.PorterDuff
import android.widget.SeekBar

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.uiframework.coloring.Coloring

fun colorSeekBar(seekBar: SeekBar, colorSetting: ESetting, settings: ISettingsReader<ESetting>) {
	colorProgressBar(seekBar, colorSetting, settings)
	val color = Coloring.decodeColor(settings.getStr(colorSetting))
	// SRC_IN keeps the thumb's shape but fills it with the colour; a SeekBar with no thumb is left
	// as is.
	seekBar.thumb?.setColorFilter(color, PorterDuff.Mode.SRC_IN)
}
