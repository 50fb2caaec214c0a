/*
 * Builds a preference screen's views in code from its presenter's shown rows, and sends every edit
 * back to that presenter. onStart subscribes and lays the rows out. A REFRESH event throws the
 * views away and builds each row again from the values the presenter holds. onPause stores the
 * changes before the base pause, onStop unsubscribes, and onDestroy drops the presenter unless the
 * activity is only changing configuration. Each of the four subclasses picks just a presenter and
 * a title.
 */
package com.lanvino.voip.ui.main.settings.preferences

import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EScreenList
import com.lanvino.voip.ui.main.settings.AbstractPreferencePresenter

/**
 * A preference screen: one view per row its presenter shows (a heading, a link, a switch, a text
 * or number field, a choice). Changes go to the presenter as they are made; a refused value shows
 * its error on the field. The rows are laid out again when the presenter asks (a switch other
 * rows depend on, or a feature, changed). The presenter stores the changes when the screen pauses.
 */
@Layout(R.layout.setting_rows_screen)
abstract class SettingRowsScreen : AbstractScreen<SettingRowsPresenter>() {

    @InjectView(R.id.setting_rows)
    private lateinit var mRows: LinearLayout

    override fun onStart(data: Bundle?) {
        super.onStart(data)
        // Subscribed from start to stop, so REFRESH events reach onPresenterEvent only while the
        // screen is started.
        presenter.subscribe(this)
        showRows()
    }

    override fun onPause(activityIsFinishing: Boolean) {
        // Stored before the base pause runs, while the presenter still holds the kept changes;
        // saveData returns at once when nothing changed.
        presenter.store()
        super.onPause(activityIsFinishing)
    }

    override fun onStop(appIsClosing: Boolean) {
        presenter.unsubscribe()
        super.onStop(appIsClosing)
    }

    override fun onDestroy(activityIsFinishing: Boolean) {
        super.onDestroy(activityIsFinishing)
        // Shown again, the screen reads the settings anew (they may have changed meanwhile).
        if (!activity.isChangingConfigurations) {
            destroyPresenter()
        }
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        if (event.type == AbstractPreferencePresenter.Events.REFRESH) {
            showRows()
        }
    }

    private fun showRows() {
        // Every view is made again, so visibility follows the presenter: with Notifications off,
        // NotifyMissedCalls, NotifyMessages and NotifyVoicemail drop out of shownRows.
        mRows.removeAllViews()
        for (row in presenter.shownRows) {
            mRows.addView(viewOf(row))
        }
    }

    private fun viewOf(row: EPreference): View {
        val title = TextView(activity).apply {
            setText(row.titleResId)
            setPadding(padding, padding / 2, padding, padding / 2)
        }
        return when (row.kind) {
            EPreference.Kind.Header -> title.apply { setTypeface(typeface, Typeface.BOLD) }
            EPreference.Kind.Link -> title.apply {
                setPadding(padding, padding, padding, padding)
                setOnClickListener { open(row) }
            }
            EPreference.Kind.Switch -> SwitchCompat(activity).apply {
                setText(row.titleResId)
                setPadding(padding, padding / 2, padding, padding / 2)
                isChecked = presenter.isOn(row)
                // Each flip goes to the presenter at once; validate refuses only number and
                // CustomPrefix values, so a switch value is always kept.
                setOnCheckedChangeListener { _, on -> presenter.change(row, on) }
            }
            EPreference.Kind.Text, EPreference.Kind.Number -> column(title, EditText(activity).apply {
                // Text rows get the phone keypad, which fits the CustomPrefix rule of digits, +, *
                // and #. setText comes before the watcher is added, so filling the field is not
                // counted as a change.
                inputType = if (row.kind == EPreference.Kind.Number) InputType.TYPE_CLASS_NUMBER else InputType.TYPE_CLASS_PHONE
                setText(presenter.text(row))
                addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable) {
                        // Runs after each edit: typing 12 keeps 1, then 12. Deleting back to empty
                        // shows the error, and the last valid value, 1, stays kept.
                        val result = presenter.change(row, s.toString())
                        error = if (result.valid) null else result.message
                    }

                    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit
                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) = Unit
                })
            })
            EPreference.Kind.Choice -> {
                val (labels, values) = presenter.choices(row)
                column(title, Spinner(activity).apply {
                    adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, labels)
                    // The presenter holds the chosen position as text, so it is looked up in
                    // values: a held "1" selects the second label, and a value not among them (-1)
                    // falls back to the first entry.
                    setSelection(values.indexOf(presenter.text(row)).coerceAtLeast(0), false)
                    onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                        override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                            // Only a value different from the held one is sent, so a selection of
                            // the current entry does not mark the row changed.
                            if (values[position] != presenter.text(row)) presenter.change(row, values[position])
                        }

                        override fun onNothingSelected(parent: AdapterView<*>) = Unit
                    }
                })
            }
        }
    }

    /**
     * Title above, field below; the field fills the width and is indented by the padding at its
     * start.
     */
    private fun column(title: TextView, field: View): View = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(0, 0, padding, padding / 2)
        addView(title)
        addView(field, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            .apply { marginStart = padding })
    }

    private fun open(row: EPreference) {
        if (row == EPreference.Colors) {
            // Colors is the only Link row; any other row passed here opens nothing.
            coordinator.flow().goTo(EScreenList.COLOR_PICKER)
        }
    }

    /**
     * Read from resources on each use; the same spacing sets the row, column and field insets.
     */
    private val padding: Int
        get() = resources.getDimensionPixelSize(R.dimen.spacing_normal)
}

/** The preferences; in push-to-talk-only mode too (PTT_ONLY_PREFERENCE). */
class PreferencesScreen : SettingRowsScreen() {
    override fun getPresenterClass(): Class<out SettingRowsPresenter> = PreferencesPresenter::class.java
    override fun getTitle(): String = getString(R.string.tSettingsPreferences)
}

/** The advanced settings; in push-to-talk-only mode too (PTT_ONLY_ADVANCED_SETTINGS_SCREEN). */
class AdvancedSettingsScreen : SettingRowsScreen() {
    override fun getPresenterClass(): Class<out SettingRowsPresenter> = AdvancedSettingsPresenter::class.java
    override fun getTitle(): String = getString(R.string.tSettingsAdvanced)
}

class CollabSettingsScreen : SettingRowsScreen() {
    override fun getPresenterClass(): Class<out SettingRowsPresenter> = CollabSettingsPresenter::class.java
    override fun getTitle(): String = getString(R.string.tSettingsCollaboration)
}

class SecuritySettingsScreen : SettingRowsScreen() {
    override fun getPresenterClass(): Class<out SettingRowsPresenter> = SecuritySettingsPresenter::class.java
    override fun getTitle(): String = getString(R.string.tSettingsSecurity)
}
