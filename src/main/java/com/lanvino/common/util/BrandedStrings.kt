/*
 * Picks the string resource for the disabled cell data message, the Genband variant when
 * FeatureGenband is on and otherwise the default, reading the setting again on each access.
 */
package com.lanvino.common.util

import com.lanvino.common.R
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader

class BrandedStrings(private val settings: ISettingsReader<ESetting>) {
    val cellDataConnectionIsNotEnabled: Int
        get() = if (settings.getBool(ESetting.FeatureGenband))
                R.string.tCellDataConnectionIsNotEnabledGenband
            else R.string.tCellDataConnectionIsNotEnabled
}
