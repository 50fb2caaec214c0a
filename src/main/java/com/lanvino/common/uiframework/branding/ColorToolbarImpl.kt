package com.lanvino.common.uiframework.branding

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.view.Menu
import androidx.appcompat.widget.Toolbar
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.util.Optional

/**
 * Colors a toolbar from branding settings: the background from one setting, and the title,
 * subtitle, navigation/overflow icons and menu icons from a second setting or, when none is given,
 * from the contrast colour of the background so that they stay readable.
 */
class ColorToolbarImpl(
    private val context: Context?,
    private val settings: ISettingsReader<ESetting>,
    private val coloring: Coloring
) {

    fun colorToolbar(toolbar: Toolbar, backgroundSetting: ESetting, foregroundSetting: Optional<ESetting>) {
        val backgroundColor = Coloring.decodeColor(settings.getStr(backgroundSetting))
        val foregroundColor: Int = if (foregroundSetting.hasValue) {
            Coloring.decodeColor(settings.getStr(foregroundSetting.value))
        } else {
            Coloring.getContrastColor(backgroundColor)
        }

        toolbar.setBackgroundColor(backgroundColor)
        toolbar.setTitleTextColor(foregroundColor)
        toolbar.setSubtitleTextColor(foregroundColor)
        toolbar.navigationIcon = recolor(toolbar.navigationIcon, foregroundColor)
        toolbar.overflowIcon = recolor(toolbar.overflowIcon, foregroundColor)
        colorMenu(toolbar.menu, foregroundColor)

        // A toolbar shown in an activity also gives the status bar a darker shade of its colour.
        val activity = context as? Activity
        if (activity != null && toolbar.context === activity) {
            activity.window?.statusBarColor = Coloring.darkenColor(backgroundColor)
        }
    }

    private fun colorMenu(menu: Menu, color: Int) {
        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            item.icon = recolor(item.icon, color)
            if (item.hasSubMenu()) {
                colorMenu(item.subMenu!!, color)
            }
        }
    }

    private fun recolor(drawable: Drawable?, color: Int): Drawable? =
        drawable?.let { coloring.colorDrawable(it, color) }
}
