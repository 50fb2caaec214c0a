/*
 * Colors a floating action button from one setting. The background is tinted with that color, and
 * the icon is recolored with a contrast color computed from it through the given Coloring
 * instance.
 */
package com.lanvino.common.uiframework.branding

import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.uiframework.coloring.Coloring
import com.google.android.material.floatingactionbutton.FloatingActionButton

fun colorFloatingActionButton(floatingActionButton: FloatingActionButton, colorSetting: ESetting, settings: ISettingsReader<ESetting>, coloring: Coloring) {
    val color = Coloring.decodeColor(settings.getStr(colorSetting))
    // A single-color state list gives every button state the same tint over the existing
    // background shape.
    floatingActionButton.backgroundTintList = ColorStateList.valueOf(color)
    val tintColor = Coloring.getContrastColor(color)
    // Only the drawable the button holds at call time is recolored, so an icon set later keeps its
    // own colors.
    val recolored: Drawable = coloring.colorDrawable(floatingActionButton.drawable, tintColor)
    floatingActionButton.setImageDrawable(recolored)

}

/**
 * Marks a FloatingActionButton field filled with the colour of [setting], its icon in the contrast colour (see [colorFloatingActionButton]).
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class ColorFloatingActionButton(val setting: ESetting)
