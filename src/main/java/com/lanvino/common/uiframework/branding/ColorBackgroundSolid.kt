package com.lanvino.common.uiframework.branding

import android.view.View
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.uiframework.coloring.Coloring

fun colorBackgroundSolid(view: View, colorSetting: ESetting, settings: ISettingsReader<ESetting>) {
    // Replaces the whole background with a flat colour, unlike colorBackgroundDrawable.
    view.setBackgroundColor(Coloring.decodeColor(settings.getStr(colorSetting)))
}

/**
 * Marks a view field whose background becomes the flat colour of [value] (see [colorBackgroundSolid]).
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class ColorBackgroundSolid(val value: ESetting)
