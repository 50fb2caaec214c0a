package com.lanvino.voip.ui.main.settings.developer.settings

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.types.SettingType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter

/**
 * The developer settings list: every setting with its current and default value, searchable by
 * name; a boolean setting is switched by a tap.
 */
class DeveloperSettingsPresenter : AbstractPresenter() {

    /**
     * One row: the setting, its name, its current value as stored (text) and, for a boolean, as a
     * flag, and its default's text (null when it has none).
     */
    class Item(
        val setting: ESetting,
        val settingName: String,
        val currentValue: String,
        val currentBoolValue: Boolean,
        val defaultValue: String?
    )

    /**
     * The settings whose name contains [filter] (any case), in name order.
     */
    fun getItems(filter: String = ""): List<Item> =
        ESetting.values()
            .filter { it.name.contains(filter.trim(), ignoreCase = true) }
            .sortedBy { it.name }
            .map { itemOf(it) }

    /**
     * Switches a boolean setting and returns its new row; other settings are left as they are.
     */
    fun toggle(item: Item): Item {
        if (item.setting.type !is SettingType.Boolean) {
            return item
        }
        val transaction = BriaGraph.settings.startTransaction()
        transaction.set(item.setting, !item.currentBoolValue)
        transaction.commitUpdates()
        return itemOf(item.setting)
    }

    private fun itemOf(setting: ESetting): Item {
        val settings = BriaGraph.settings
        val default = setting.defaultValue?.let { setting.type.encode(it) }
        return Item(setting, setting.name, settings.getStr(setting), settings.getBool(setting), default)
    }
}
