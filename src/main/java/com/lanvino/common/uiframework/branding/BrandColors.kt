/*
 * Decodes the brand tint setting into a color int on every read, so a changed setting shows
 * without caching.
 */
package com.lanvino.common.uiframework.branding

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.uiframework.coloring.Coloring

class BrandColors(private val settings: ISettingsReader<ESetting>) {

    val colorBrandTint: Int
        get() = Coloring.decodeColor(settings.getStr(ESetting.ColorBrandTint))

}
