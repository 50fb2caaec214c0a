/*
 * Recolors the drawable an ImageView currently shows with the decoded color of one setting and
 * puts the result back on the view.
 */
package com.lanvino.common.uiframework.branding

import android.widget.ImageView
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.uiframework.coloring.Coloring

fun colorImageView(imageView: ImageView, colorSetting: ESetting, settings: ISettingsReader<ESetting>, coloring: Coloring) {
    val colorState = Coloring.decodeColor(settings.getStr(colorSetting))
    // An image set on the view later is not recolored unless this runs again.
    val recolored = coloring.colorDrawable(imageView.drawable, colorState)
    imageView.setImageDrawable(recolored)
}

/**
 * Marks an ImageView field whose current drawable is recolored with [value] (see [colorImageView]).
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class ColorImageView(val value: ESetting)
