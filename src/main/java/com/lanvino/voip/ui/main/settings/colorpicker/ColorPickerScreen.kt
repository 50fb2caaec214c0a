/*
 * Lists the configurable colors through ColorPickerListAdapter, fed from the presenter's data, and
 * refreshes that list and the status bar whenever the presenter reports COLORS_CHANGED. Tapping an
 * item opens the single-color picker as a floating dialog for result, and the Result it sends back
 * is handed to presenter.saveColor. The reset menu item first shows a confirmation dialog and only
 * its positive button calls resetColorsToDefaultValues. The presenter subscription is held between
 * onStart and onStop, and the list's scroll state is written to and read from the bundle under
 * KEY_RECYCLER_STATE.
 */
package com.lanvino.voip.ui.main.settings.colorpicker

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.Parcelable
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EScreenList
import com.lanvino.voip.ui.main.settings.singlecolorpicker.SingleColorPickerScreen
import java.io.Serializable

@Layout(R.layout.color_picker_screen_v2)
@Menu(R.menu.color_picker_screen_menu)
class ColorPickerScreen : AbstractScreen<ColorPickerPresenter>() {

    companion object {
        /**
         * Request id passed to showDialog by the reset menu item and matched in createDialog to
         * build the confirmation; any other id falls through to the base class.
         */
        private const val COLOR_PICKER_CONFIRM_DIALOG = 17

        private const val KEY_RECYCLER_STATE = "ColorPickerScreen.KEY_RECYCLER_STATE"

        private const val TAG = "ColorPickerScreen"
    }

    /**
     * Built in onCreate and used by onPresenterEvent; subscribing only in onStart keeps events
     * from arriving before it exists.
     */
    private lateinit var mAdapter: ColorPickerListAdapter

    @InjectView(R.id.color_picker_screen_list)
    private lateinit var recyclerView: RecyclerView

    private val branding: Branding
        get() = BriaGraph.branding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mAdapter = ColorPickerListAdapter(::onItemClick, branding).apply {
            setData(presenter.data)
        }
        recyclerView.adapter = mAdapter
        // Null on first creation, when there is no saved bundle; if the layout has no layout
        // manager the restore is skipped by the safe call.
        val recyclerState: Parcelable? = savedInstanceState?.getParcelable(KEY_RECYCLER_STATE)
        recyclerView.layoutManager?.onRestoreInstanceState(recyclerState)
    }

    override fun onStart(savedInstance: Bundle?) {
        super.onStart(savedInstance)
        // Paired with unsubscribe in onStop, so color-change events are only handled while the
        // screen is started.
        presenter.subscribe(this)
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        when (event.type) {
            ColorPickerPresenter.Events.COLORS_CHANGED -> {
                // Replaces the whole list with the presenter's current data rather than patching
                // single rows.
                mAdapter.setData(presenter.data)
                /*
                 * we had to update status bar color here so it reflects the change in real time.
                 */
                activity.recolorStatusBar(R.string.app_name, R.drawable.icon_alert_dialog)
            }
        }
    }

    override fun onStop(stop: Boolean) {
        super.onStop(stop)
        presenter.unsubscribe()
    }

    override fun onSaveState(outState: Bundle) {
        super.onSaveState(outState)
        // Null when the list has no layout manager; the null is stored anyway and later restores
        // nothing.
        val state: Parcelable? = recyclerView.layoutManager?.onSaveInstanceState()
        outState.putParcelable(KEY_RECYCLER_STATE, state)
    }

    override fun getPresenterClass(): Class<out ColorPickerPresenter?> {
        return ColorPickerPresenter::class.java
    }

    override fun getTitle(): String {
        return activity.getString(R.string.tSelectColors)
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.miResetColors -> {
                // The confirmation needs no arguments, so an empty bundle is passed.
                showDialog(COLOR_PICKER_CONFIRM_DIALOG, Bundle())
                return true
            }
        }
        return super.onMenuItemClick(item)
    }

    private fun onItemClick(item: ColorPickerPresenter.Item) {
        // show SingleColorPickerScreen
        val sendData = Bundle().apply {
            putInt("SingleColorPickerPresenter.Color", item.color)
            // The cast throws ClassCastException if the item's colorSetting is not Serializable.
            putSerializable("SingleColorPickerPresenter.Setting", item.colorSetting as Serializable)
        }
        showScreenForResult(EScreenList.SINGLE_COLOR_PICKER, sendData)
    }

    override fun createDialogForResult(whichScreen: IScreenEnum, data: Bundle): ScreenHolderDialog =
        when (whichScreen) {
            // The single-color picker is hosted in a floating dialog that carries the bundle built
            // in onItemClick; every other screen uses the base behavior.
            EScreenList.SINGLE_COLOR_PICKER -> ScreenHolderDialog.builder(activity)
                .screen(whichScreen)
                .style(ScreenHolderDialog.STYLE_FLOATING)
                .bundle(data)
                .build()
            else -> super.createDialogForResult(whichScreen, data)
        }

    override fun onNewMessageObject(msgObject: Any, receiver: IScreenEnum) {
        when (receiver) {
            // The cast throws if a message of another type arrives for this receiver; inside
            // apply, setting and color are read from the Result.
            EScreenList.SINGLE_COLOR_PICKER -> (msgObject as SingleColorPickerScreen.Result).apply {
                presenter.saveColor(setting, color)
            }
            else -> {
                super.onNewMessageObject(msgObject, receiver)
            }
        }
    }

    override fun createDialog(which: Int, data: Bundle?): Dialog {
        return when (which) {
            COLOR_PICKER_CONFIRM_DIALOG -> {
                val title = getString(R.string.tResetColorTitle)
                val message = getString(R.string.tResetColorMessage)
                // The negative button has no listener and only dismisses; being cancelable lets
                // back or an outside tap close it without resetting.
                AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.tOk) { dialog, which ->
                        presenter.resetColorsToDefaultValues()
                    }
                    .setCancelable(true)
                    .create()
            }
            else -> {
                super.createDialog(which, data)
            }
        }
    }
}
