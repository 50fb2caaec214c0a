package com.lanvino.voip.ui.main.settings

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EGuiVisibility
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.gui.EGuiElement
import com.lanvino.common.controller.settings.gui.IGuiElement
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.voip.ui.main.settings.bw.ValidateResult
import java.util.AbstractList
import java.util.EnumSet

/**
 * The presenter of a preference screen: the screen shows one preference per interface element
 * (IGuiElement) and asks here for each one's visibility, value, list entries and the rows of a
 * growing list (a "dynamic" element, whose rows are [DynamicElement]s), and hands every change
 * back for validation and storing. A subclass binds the elements to what they edit.
 *
 * An element is hidden when it, or any element it sits in, is Hidden in [getVisibilities]. A
 * change to one of [getSettingsThatInfluenceVisibilities] (an ESetting, or an element the user
 * changed) asks the screen to lay itself out again (Events.REFRESH).
 */
abstract class AbstractPreferencePresenter : AbstractPresenter() {

    enum class Events : IPresenterEventTypeEnum {
        /** Visibilities or values changed: the screen reads them all again. */
        REFRESH
    }

    /** Row [index] of the dynamic element [parent]; validated and stored through its parent. */
    data class DynamicElement(override val parent: IGuiElement, val index: Int) : IGuiElement

    private val mSettingsObserver = object : ISettingsObserver {
        override fun onSettingsChanged(changedSettings: Set<ESetting>) {
            firePresenterEvent(Events.REFRESH)
        }
    }

    override fun onCreate() {
        super.onCreate()
        prepareData()
    }

    override fun onDestroy() {
        saveData()
        super.onDestroy()
    }

    override fun onSubscribe() {
        super.onSubscribe()
        val settings = getSettingsThatInfluenceVisibilities().filterIsInstanceTo(EnumSet.noneOf(ESetting::class.java))
        if (settings.isNotEmpty()) {
            BriaGraph.settings.attachWeakObserver(mSettingsObserver, settings)
        }
    }

    override fun onUnsubscribe() {
        BriaGraph.settings.detachObserver(mSettingsObserver)
        super.onUnsubscribe()
    }

    /* What the subclass supplies */

    /** Settings (ESetting) and elements whose change can change what is shown. */
    protected abstract fun getSettingsThatInfluenceVisibilities(): Set<Any>

    /** The visibility of the elements; an element not in it is shown. */
    protected abstract fun getVisibilities(): Map<EGuiElement, EGuiVisibility>

    /** Loads what the screen edits, when the presenter is created. */
    protected abstract fun prepareData()

    /** Keeps what was edited, when the presenter goes away. */
    protected abstract fun saveData()

    protected abstract fun getStringValue(element: IGuiElement): String?

    protected abstract fun getBoolValue(element: IGuiElement): Boolean

    /** Fills the choices of a list element (labels and stored values) when [shouldUpdateListPreferenceEntries]. */
    protected abstract fun updateListPreferenceEntries(element: IGuiElement, listEntriesToFill: AbstractList<String>,
                                                       listEntryValuesToFill: AbstractList<String>)

    protected abstract fun addDynamicElement(element: IGuiElement)

    protected abstract fun removeDynamicElement(element: IGuiElement, index: Int)

    protected abstract fun updateStringValue(element: IGuiElement, pos: Int, value: String)

    /* Shared behaviour */

    /** Hidden when the element or any element it sits in is Hidden. */
    protected open fun getPreferenceVisibility(element: IGuiElement): EGuiVisibility {
        val visibilities = getVisibilities()
        var current: IGuiElement? = element
        while (current != null) {
            if (current is EGuiElement && visibilities[current] == EGuiVisibility.Hidden) {
                return EGuiVisibility.Hidden
            }
            current = current.parent
        }
        return EGuiVisibility.Enabled
    }

    /** Whether the choices of a list element are computed here; otherwise the screen's own are kept. */
    protected open fun shouldUpdateListPreferenceEntries(element: IGuiElement): Boolean = false

    /** How many rows a dynamic element has; an element the subclass does not list has none. */
    protected open fun getDynamicCount(element: IGuiElement): Int = 0

    /** The value of row [pos] of a dynamic element, read as the value of that row's element. */
    protected open fun getStringValue(element: IGuiElement, pos: Int): String? {
        if (pos < 0 || pos >= getDynamicCount(element)) return null
        return getStringValue(DynamicElement(element, pos))
    }

    /** Called after the subclass stored the value: refreshes the screen when it changes visibilities. */
    protected open fun updateStringValue(element: IGuiElement, value: String) {
        refreshIfInfluencing(element)
    }

    /** Called after the subclass stored the value: refreshes the screen when it changes visibilities. */
    protected open fun updateBoolValue(element: IGuiElement, value: Boolean) {
        refreshIfInfluencing(element)
    }

    /**
     * The rule for a value no subclass rule covers: a row of a dynamic element follows its
     * parent's rule; anything else is accepted.
     */
    protected open fun validate(guiElement: IGuiElement, value: Any?): ValidateResult {
        if (guiElement is DynamicElement) {
            return validate(guiElement.parent, value)
        }
        return ValidateResult()
    }

    private fun refreshIfInfluencing(element: IGuiElement) {
        if (getSettingsThatInfluenceVisibilities().contains(element)) {
            firePresenterEvent(Events.REFRESH)
        }
    }
}
