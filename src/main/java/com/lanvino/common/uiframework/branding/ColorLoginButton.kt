/*
 * Colours a login button from one brand setting; text and background each get a normal colour and
 * a pressed colour derived from it.
 */
package com.lanvino.common.uiframework.branding

import android.widget.Button

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.uiframework.coloring.Coloring

fun colorLoginButton(button: Button, colorSetting: ESetting, settings: ISettingsReader<ESetting>) {
	val brandColor = Coloring.decodeColor(settings.getStr(colorSetting))
	val textColor = Coloring.getContrastColor(brandColor)
	val brandColorLight1x = Coloring.lightenColor(brandColor)
	// Lightens three times in all, once into brandColorLight1x and twice more here, giving the
	// pressed colour shared by text and background.
	val brandColorLight3x = Coloring.lightenColor(Coloring.lightenColor(brandColorLight1x))
	button.setTextColor(Coloring.createContrastStateColors(textColor, brandColorLight3x))
	button.background = Coloring.createBackgroundDrawable(brandColor, brandColorLight3x)
}
