/*
 * Colors a keypad button built as a view group with two TextView children. It gives the button a
 * half-transparent background that changes when pressed, and text colors that switch state with
 * it. A different child layout fails at the casts.
 */
package com.lanvino.common.uiframework.branding

import android.graphics.Color
import android.view.ViewGroup
import android.widget.TextView
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.uiframework.coloring.Coloring

fun colorDtmfButton(viewGroup: ViewGroup, settings: ISettingsReader<ESetting>) {
    val callKeypadBackground = Coloring.decodeColor(settings.getStr(ESetting.ColorCallKeypadBackground))
    val selectionColor = Coloring.decodeColor(settings.getStr(ESetting.ColorPhoneSelection))
    val phoneTextColor = Coloring.decodeColor(settings.getStr(ESetting.ColorCallText))

    // Alpha 130 of 255 (about 51% opacity) keeps only the RGB of the setting, so opaque 0xFF202020
    // becomes 0x82202020. The press color is built the same way from the selection color.
    val backColor = Color.argb(130, Color.red(callKeypadBackground), Color.green(callKeypadBackground), Color.blue(callKeypadBackground))
    val pressColor = Color.argb(130, Color.red(selectionColor), Color.green(selectionColor), Color.blue(selectionColor))

    // The bounds of the current background are handed on, or null if the group has no background.
    val backgroundDrawable = Coloring.createBackgroundDrawable(backColor, pressColor, viewGroup.background?.bounds)
    val foregroundStateColors = Coloring.createContrastStateColors(phoneTextColor, pressColor)

    viewGroup.setBackgroundDrawable(backgroundDrawable)

    (viewGroup.getChildAt(0) as TextView).setTextColor(foregroundStateColors)
    (viewGroup.getChildAt(1) as TextView).setTextColor(foregroundStateColors)
}
