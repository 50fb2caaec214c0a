/*
 * Lists the app's editable theme colors and writes user choices back to settings. A fixed table of
 * ColorDef rows links each color setting to its label, its GUI visibility element and its default
 * color resource. After onCreate, initColorDataProvider builds Items for the visible rows from
 * current setting values and fires COLORS_CHANGED. An observer on the color settings and
 * GuiVisibilities repeats this rebuild until onDestroy detaches it. resetColorsToDefaultValues and
 * saveColor only write settings inside a transaction; they do not rebuild the list themselves.
 */
package com.lanvino.voip.ui.main.settings.colorpicker

import android.content.res.Resources
import android.graphics.Color

import androidx.annotation.ColorRes
import androidx.annotation.StringRes

import com.lanvino.common.controller.ClientConfig
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EGuiVisibility
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.controller.settings.gui.EGuiElement
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.ui.PackedColor
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.internal.SetUtils
import com.lanvino.voip.R

import java.util.EnumSet

import kotlin.reflect.KFunction

class ColorPickerPresenter : AbstractPresenter() {

    /**
     * One table row. defValueResId is a color resource id, not a color value; it is resolved only
     * when colors are reset.
     */
    private class ColorDef(
        var setting: ESetting,
        @get:StringRes @param:StringRes
        var nameResId: Int,
        var guiElement: EGuiElement,
        @get:ColorRes @param:ColorRes
        var defValueResId: Int
    )

    /**
     * A snapshot for display: color is decoded once when the list is built and is never updated,
     * because each rebuild makes new Items.
     */
    class Item(
        val name: String,
        val colorSetting: ESetting,
        val color: Int
    )

    /**
     * The order of the adds below is the order of rows on screen.
     */
    private val mColorDefs: MutableList<ColorDef> = mutableListOf()
    /**
     * Each rebuild assigns a new list instead of clearing this one, so a list already returned by
     * data keeps its old contents.
     */
    private var mColors: MutableList<Item> = mutableListOf()
    /**
     * Kept in a field so the same instance given to attachWeakObserver can be passed to
     * detachObserver.
     */
    private val settingsObserver: ISettingsObserver
    /**
     * GuiVisibilities is included because a visibility change alters which rows are listed, even
     * when no color changed.
     */
    private val mObservedSettings: Set<ESetting>
    private val settings: Settings
        get() = BriaGraph.settings
    /**
     * Called with a string resource id to get a row's label.
     */
    private val getString: KFunction<String>
        get() = BriaGraph::getString

    /**
     * Fills the fixed table used for listing, resetting and deciding visibility; it does not
     * change after construction.
     */
    init {
        mColorDefs.add(
            ColorDef(
                ESetting.ColorBrandDefault,
                R.string.tColorBrandDefault,
                EGuiElement.ColorBrandDefault,
                R.color.DefColorBrandDefault
            )
        )
        mColorDefs.add(
            ColorDef(
                ESetting.ColorBrandTint,
                R.string.tColorBrandTint,
                EGuiElement.ColorBrandTint,
                R.color.DefColorBrandTint
            )
        )
        mColorDefs.add(
            ColorDef(
                ESetting.ColorSelection,
                R.string.tColorSelection,
                EGuiElement.ColorSelection,
                R.color.DefColorSelection
            )
        )
        mColorDefs.add(
            ColorDef(
                ESetting.ColorTabBar,
                R.string.tColorTabBar,
                EGuiElement.ColorTabBar,
                R.color.DefColorTabBar
            )
        )
        mColorDefs.add(
            ColorDef(
                ESetting.ColorNavBar,
                R.string.tColorNavBar,
                EGuiElement.ColorNavBar,
                R.color.DefColorNavBar
            )
        )
        mColorDefs.add(
            ColorDef(
                ESetting.ColorAuxNavBar,
                R.string.tColorAuxNavBar,
                EGuiElement.ColorAuxNavBar,
                R.color.DefColorAuxNavBar
            )
        )
        mColorDefs.add(
            ColorDef(
                ESetting.ColorSegControl,
                R.string.tColorSegControl,
                EGuiElement.ColorSegControl,
                R.color.DefColorSegControl
            )
        )
        mColorDefs.add(
            ColorDef(
                ESetting.ColorTabIcon,
                R.string.tColorTabIcon,
                EGuiElement.ColorTabIcon,
                R.color.DefColorTabIcon
            )
        )
        mColorDefs.add(
            ColorDef(
                ESetting.ColorFilterIcon,
                R.string.tColorFilterIcon,
                EGuiElement.ColorFilterIcon,
                R.color.DefColorFilterIcon
            )
        )

        mColorDefs.add(
            ColorDef(
                ESetting.ColorPhoneCall,
                R.string.tColorPhoneCall,
                EGuiElement.ColorPhoneCall,
                R.color.DefColorPhoneCall
            )
        )
        mColorDefs.add(
            ColorDef(
                ESetting.ColorPhoneNumberBackground,
                R.string.tColorPhoneNumberBackground,
                EGuiElement.ColorPhoneNumberBackground,
                R.color.DefColorPhoneNumberBackground
            )
        )
        mColorDefs.add(
            ColorDef(
                ESetting.ColorPhoneNumberText,
                R.string.tColorPhoneNumberText,
                EGuiElement.ColorPhoneNumberText,
                R.color.DefColorPhoneNumberText
            )
        )
        mColorDefs.add(
            ColorDef(
                ESetting.ColorPhoneBackground,
                R.string.tColorPhoneBackground,
                EGuiElement.ColorPhoneBackground,
                R.color.DefColorPhoneBackground
            )
        )
        mColorDefs.add(
            ColorDef(
                ESetting.ColorPhoneBackgroundExt,
                R.string.tColorPhoneBackgroundExt,
                EGuiElement.ColorPhoneBackgroundExt,
                R.color.DefColorPhoneBackgroundExt
            )
        )
        mColorDefs.add(
            ColorDef(
                ESetting.ColorPhoneBackgroundDividers,
                R.string.tColorPhoneBackgroundDividers,
                EGuiElement.ColorPhoneBackgroundDividers,
                R.color.DefColorPhoneBackgroundDividers
            )
        )
        mColorDefs.add(
            ColorDef(
                ESetting.ColorPhoneText,
                R.string.tColorPhoneText,
                EGuiElement.ColorPhoneText,
                R.color.DefColorPhoneText
            )
        )
        mColorDefs.add(
            ColorDef(
                ESetting.ColorPhoneSelection,
                R.string.tColorPhoneSelection,
                EGuiElement.ColorPhoneSelection,
                R.color.DefColorPhoneSelection
            )
        )

        mColorDefs.add(
            ColorDef(
                ESetting.ColorCallKeypadBackground,//opacity added in saveColor for both call keypad background and call background
                R.string.tColorCallKeypadBackground,
                EGuiElement.ColorCallKeypadBackground,
                R.color.DefColorCallKeypadBackground
            )
        )
        mColorDefs.add(
            ColorDef(
                ESetting.ColorCallText,
                R.string.tColorCallText,
                EGuiElement.ColorCallText,
                R.color.DefColorCallText
            )
        )
        mColorDefs.add(
            ColorDef(
                ESetting.ColorCallBackground,//opacity added in saveColor for both call keypad background and call background
                R.string.tColorCallBackground,
                EGuiElement.ColorCallBackground,
                R.color.DefColorCallBackground
            )
        )
        mColorDefs.add(
            ColorDef(
                ESetting.ColorCallNavBar,
                R.string.tColorCallNavBar,
                EGuiElement.ColorCallNavBar,
                R.color.DefColorCallNavBar
            )
        )

        mColorDefs.add(
            ColorDef(
                ESetting.ColorAboutText,
                R.string.tColorAboutText,
                EGuiElement.ColorAboutText,
                R.color.DefColorAboutText
            )
        )

        mColors = ArrayList()
        settingsObserver = object : ISettingsObserver {
            // Ignores which settings changed and rebuilds the whole list.
            override fun onSettingsChanged(changedSettings: Set<ESetting>) {
                initColorDataProvider()
            }
        }

        mObservedSettings = SetUtils.union(
            AbstractPresenter.ColorSettings,
            EnumSet.of(
                ESetting.GuiVisibilities
            )
        )
    }

    /**
     * Gives the current list; fetch it again after COLORS_CHANGED to see the new values.
     */
    val data: List<Item>
        get() = mColors

    enum class Events : IPresenterEventTypeEnum {
        COLORS_CHANGED
    }

    override fun onCreate() {
        super.onCreate()
        // Builds the list before observing, so data is filled even if no setting ever changes.
        initColorDataProvider()
        settings.attachWeakObserver(settingsObserver, mObservedSettings)
    }

    override fun onDestroy() {
        // Detaches before the base teardown so no rebuild or event can come from a destroyed
        // presenter.
        settings.detachObserver(settingsObserver)
        super.onDestroy()
    }

    private fun initColorDataProvider() {
        mColors = ArrayList()

        for (def in mColorDefs) {
            // A missing visibility counts as Enabled; any other value hides the row. For example,
            // a hidden ColorTabBar drops one row and the rest keep their order.
            if ((ClientConfig.get().getGuiVisibility(def.guiElement)
                        ?: EGuiVisibility.Enabled) === EGuiVisibility.Enabled
            ) {
                val item = Item(
                    getString(def.nameResId),
                    def.setting,
                    Coloring.decodeColor(settings.getStr(def.setting))
                )
                mColors.add(item)
            }
        }

        // Fired on every rebuild, even when the list did not change or is empty.
        firePresenterEvent(Events.COLORS_CHANGED)
    }

    /**
     * Resets every table row, including rows hidden from the list.
     */
    fun resetColorsToDefaultValues() {
        val transaction = settings.startTransaction()
        val resources: Resources = context.resources
        for (def in mColorDefs) {
            // The resource color is stored as lowercase hex without leading zeros: 0xFF336699
            // becomes "ff336699".
            val hexColor = Integer.toHexString(resources.getColor(def.defValueResId))
            transaction.set(def.setting, hexColor)
        }
        // Nothing is written until this commit; all of the defaults go out in this single call.
        transaction.commitUpdates()
    }

    fun saveColor(colorSetting: ESetting, packedColor: PackedColor) {
        var color: Int = packedColor.value
        val transaction = settings.startTransaction()
        // Choosing the brand color also sets three related colors, so they do not have to be
        // picked one by one.
        if (colorSetting === ESetting.ColorBrandDefault) {
            val mColorSelection: Int =
                Color.argb(150, Color.red(color), Color.green(color), Color.blue(color))
            transaction.set(ESetting.ColorSelection, Integer.toHexString(mColorSelection))

            val mColorSegControl: Int = color
            // Segmented control and phone selection take the brand color with its original alpha.
            transaction.set(ESetting.ColorSegControl, Integer.toHexString(mColorSegControl))
            transaction.set(ESetting.ColorPhoneSelection, Integer.toHexString(mColorSegControl))
        } else if (colorSetting === ESetting.ColorCallBackground || colorSetting === ESetting.ColorCallKeypadBackground) {
            //add opacity
            color = Color.argb(150, Color.red(color), Color.green(color), Color.blue(color))
        }
        // The chosen setting itself is always written. For the brand color this is its unchanged
        // value, together with the extra writes above.
        transaction.set(colorSetting, Integer.toHexString(color))
        transaction.commitUpdates()
    }

}
