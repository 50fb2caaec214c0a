/*
 * Shows a color picker seeded from the creation bundle and hands the chosen color back for one
 * setting. The caller supplies a starting color under KEY_COLOR and an ESetting under KEY_SETTING.
 * onSaveState stores the in-progress color, and onCreate puts it back after applying the starting
 * color. The save menu item closes the screen with a Result that pairs the setting with the packed
 * color.
 */
package com.lanvino.voip.ui.main.settings.singlecolorpicker

import android.os.Bundle
import android.view.MenuItem
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.ui.PackedColor
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.util.CrashInDebug
import com.lanvino.voip.R
import com.rarepebble.colorpicker.ColorPickerView

/**
 * The layout supplies the injected picker view, and the menu resource supplies the save item
 * handled in onMenuItemClick.
 */
@Layout(R.layout.single_color_picker_screen)
@Menu(R.menu.single_color_picker_menu)
class SingleColorPickerScreen : AbstractScreen<SingleColorPickerPresenter>() {

    @InjectView(R.id.single_color_picker_screen_color_picker_view)
    private lateinit var colorPicker: ColorPickerView

    /**
     * Stays 0 when KEY_COLOR is absent, so the picker then starts from color value 0.
     */
    private var originalColor: Int = 0
    /**
     * Null until KEY_SETTING is read. onMenuItemClick dereferences it with !!, so callers must
     * supply an ESetting.
     */
    private var setting: ESetting? = null

    override fun onCreate(bundle: Bundle?) {

        super.onCreate(bundle)

        // With no bundle there is no starting color or setting, so the screen stops after
        // reporting through CrashInDebug.
        if (bundle == null) {
            CrashInDebug.with(TAG, "Bundle is null.")
            return
        }

        if (bundle.containsKey(KEY_COLOR)) {
            originalColor = bundle.getInt(KEY_COLOR)
            colorPicker.setOriginalColor(originalColor)
        }

        if (bundle.containsKey(KEY_SETTING)) {
            // The safe cast leaves setting null when the stored value is not an ESetting.
            setting = bundle.getSerializable(KEY_SETTING) as? ESetting
        }

        // Sets the starting color first so that any color saved by onSaveState on the next lines
        // overrides it after recreation.
        colorPicker.setCurrentColor(originalColor)

        if (bundle.containsKey(UI_STATE_COLOR)) {
            colorPicker.setCurrentColor(bundle.getInt(UI_STATE_COLOR))
        }
    }

    override fun onSaveState(stateBundle: Bundle) {
        // Saves the current picker color, not originalColor, so edits in progress survive
        // recreation.
        stateBundle.putInt(UI_STATE_COLOR, colorPicker.color)
        super.onSaveState(stateBundle)
    }

    override fun getPresenterClass(): Class<out SingleColorPickerPresenter> = SingleColorPickerPresenter::class.java
    override fun getTitle(): String? = activity.getString(R.string.tSelectColors)

    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        return when (menuItem.itemId) {
            R.id.mi_single_color_picker_save -> {
                // Returns the setting together with the picker's current color packed into a
                // PackedColor.
                dismissWithObjectResult(Result(setting!!, PackedColor((colorPicker.color))))
                return true
            }
            else -> super.onMenuItemClick(menuItem)
        }
    }

    /**
     * The screen reacts to no presenter events.
     */
    override fun onPresenterEvent(event: PresenterEvent) {}

    /**
     * Result object returned to the screen that opened the picker.
     */
    class Result(val setting: ESetting, val color: PackedColor)

    companion object {
        /**
         * The public keys are used by callers to build the bundle. UI_STATE_COLOR is private
         * because only this screen writes it.
         */
        const val KEY_COLOR = "SingleColorPickerPresenter.Color"
        const val KEY_SETTING = "SingleColorPickerPresenter.Setting"
        private const val UI_STATE_COLOR = "SingleColorPickerPresenter.UIState.Color"

        private const val TAG = "SingleColorPickerScreen"
    }
}
