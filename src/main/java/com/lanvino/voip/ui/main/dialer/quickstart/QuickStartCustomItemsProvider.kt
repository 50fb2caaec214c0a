/*
 * Returns custom quick start menu items from settings when the feature flag is on, and an empty
 * list otherwise.
 */
package com.lanvino.voip.ui.main.dialer.quickstart

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.controller.settings.branding.CustomQuickStartMenuItem

class QuickStartCustomItemsProvider(val settingsReader: ISettingsReader<ESetting>) {

    companion object {
        private const val MAX_CUSTOM_ITEMS = 5
    }

    fun getCustomQuickStartItems(): List<CustomQuickStartMenuItem> {
        if(!settingsReader.getBool(ESetting.FeatureCustomQuickStartMenu))
            return ArrayList<CustomQuickStartMenuItem>()

        // The list is cut to five before filtering, so fewer than five may remain. With seven
        // entries where the second has a blank code, the first five are taken, the second is
        // dropped, and the result comes back as 5, 4, 3, 1. A null list gives an empty list.
        return settingsReader.getList(
                ESetting.CustomQuickStartMenuItems,
                CustomQuickStartMenuItem::class.java)
                    ?.take(MAX_CUSTOM_ITEMS)
                    ?.filter { it.code?.isNotBlank() ?: false }
                    ?.filter {it.displayText?.isNotBlank() ?: false }
                    ?.reversed() ?: ArrayList()
    }
}
