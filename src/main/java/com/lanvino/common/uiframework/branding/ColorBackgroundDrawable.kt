package com.lanvino.common.uiframework.branding

import android.content.res.ColorStateList
import android.view.View
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.uiframework.coloring.Coloring

fun colorBackgroundDrawable(view: View, colorSetting: ESetting, settings: ISettingsReader<ESetting>) {
    val color = Coloring.decodeColor(settings.getStr(colorSetting))
    // Tints the existing background instead of replacing it. With no background set, there is
    // nothing to tint.
    val colorState: ColorStateList = ColorStateList.valueOf(color)
    view.backgroundTintList = colorState
}

/**
 * Marks a view field whose existing background is tinted with the colour of [value] (see [colorBackgroundDrawable]).
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class ColorBackgroundDrawable(val value: ESetting)
