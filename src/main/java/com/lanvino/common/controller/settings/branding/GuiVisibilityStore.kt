package com.lanvino.common.controller.settings.branding

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.controller.settings.gui.EGuiElement
import com.lanvino.common.controller.settings.gui.IGuiElement
import java.util.EnumMap

/**
 * The visibility of interface elements as set by the brand and provisioning, kept in the
 * ESetting.GuiVisibilities setting. [guiVisibilities] is a fresh copy on each read: change it and
 * write it back with `settings.set(ESetting.GuiVisibilities, map)`.
 *
 * Without a [settings] given, the application's settings (the Settings made last) are read.
 */
class GuiVisibilityStore @JvmOverloads constructor(private val settings: Settings? = null) {

    /**
     * Every element that has a visibility; an element under a hidden parent is Hidden too.
     * Elements missing from the map are Enabled.
     */
    val guiVisibilities: MutableMap<EGuiElement, EGuiVisibility>
        get() {
            val result = EnumMap<EGuiElement, EGuiVisibility>(EGuiElement::class.java)
            val stored = (settings ?: Settings.current())
                ?.getMap(ESetting.GuiVisibilities, EGuiElement::class.java, EGuiVisibility::class.java)
            if (stored != null) result.putAll(stored)
            EGuiElement.values().forEach { element ->
                if (result[element] != EGuiVisibility.Hidden && hasHiddenParent(element, result)) {
                    result[element] = EGuiVisibility.Hidden
                }
            }
            return result
        }

    private fun hasHiddenParent(element: IGuiElement, visibilities: Map<EGuiElement, EGuiVisibility>): Boolean {
        var parent = element.parent
        while (parent != null) {
            if (visibilities[parent] == EGuiVisibility.Hidden) return true
            parent = parent.parent
        }
        return false
    }
}
