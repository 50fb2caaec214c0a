/*
 * Builds the BroadWorks page as plain views in one LinearLayout. The page is rebuilt from scratch
 * in build whenever the screen starts, on REFRESH, and after a number is added or removed. build
 * walks ACCOUNT and then SERVICES, skipping anything whose visibility is Hidden. row then picks
 * the view by element: text fields for TEXTS, spinners for the two choice elements, a number list
 * for the two list elements, and a switch for everything else. Every edit passes through accepted,
 * which asks the presenter's validate, before the matching presenter update runs; refused switches
 * are turned back.
 */
package com.lanvino.voip.ui.main.settings.bw

import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import com.lanvino.common.controller.settings.branding.EGuiVisibility
import com.lanvino.common.controller.settings.gui.EGuiElement
import com.lanvino.common.controller.settings.gui.EGuiElement.*
import com.lanvino.common.controller.settings.gui.IGuiElement
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.settings.AbstractPreferencePresenter

/**
 * BroadWorks service management: the XSI log-in (server, account, username, password, enterprise calls),
 * then each service the server offers (hidden when it does not) with its settings. Switches and
 * text fields are checked by the presenter's rules before they are stored (a text field when its
 * keyboard action is pressed or it loses focus); a refused value shows the rule's message. The
 * rows are built again whenever the presenter says its data changed. Each editing view is tagged
 * with the element it edits.
 */
@Layout(R.layout.bw_settings_screen)
class BwSettingsScreen : AbstractScreen<BwSettingsPresenter>() {

    /**
     * The only container; build empties it and adds every row again, so no view or listener
     * outlives a rebuild.
     */
    @InjectView(R.id.bw_settings_list)
    private lateinit var list: LinearLayout

    override fun getPresenterClass(): Class<out BwSettingsPresenter> = BwSettingsPresenter::class.java

    override fun getTitle(): String = getString(R.string.tSettingsBroadWorks)

    override fun onStart(data: Bundle?) {
        super.onStart(data)
        // Subscribed before the first build so a REFRESH sent from now on rebuilds the rows.
        presenter.subscribe(this)
        build()
    }

    override fun onStop(activityIsFinishing: Boolean) {
        // Unsubscribed before the base class stops, so no event reaches a stopped screen.
        presenter.unsubscribe()
        super.onStop(activityIsFinishing)
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        when (event.type) {
            AbstractPreferencePresenter.Events.REFRESH -> build()
            // The message arrives as the event's data and is shown through its toString.
            BwSettingsPresenter.Events.SHOW_MESSAGE_LONG -> Toast.makeText(activity, event.data.toString(), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Any visibility other than Hidden counts as shown.
     */
    private fun shown(element: IGuiElement) = presenter.getPreferenceVisibility(element) != EGuiVisibility.Hidden

    private fun build() {
        list.removeAllViews()
        ACCOUNT.filter(::shown).forEach(::row)
        for ((service, elements) in SERVICES) {
            // A hidden service drops its heading, status line and all its settings, whatever their
            // own visibility.
            if (!shown(service)) continue
            list.addView(TextView(activity).apply {
                // LABELS.getValue throws NoSuchElementException for an element without a label, so
                // every service and setting shown needs an entry there.
                text = getString(LABELS.getValue(service))
                textSize = 18f
                setPadding(0, 32, 0, 0)
            })
            // The service's own value from the presenter, shown under its heading as read-only
            // text.
            list.addView(TextView(activity).apply { text = presenter.getStringValue(service) })
            elements.filter(::shown).forEach(::row)
        }
    }

    private fun row(element: EGuiElement) {
        val label = getString(LABELS.getValue(element))
        // TEXTS is checked first. BWChooseAccount and BWEnterpriseCallsEnabled are not in it, so
        // the first gets a spinner and the second falls through to a switch.
        when (element) {
            in TEXTS -> {
                list.addView(TextView(activity).apply { text = label })
                list.addView(field(element, presenter.getStringValue(element)) { presenter.updateStringValue(element, it) })
            }
            BWCFNoAnswerNumOfRings, BWChooseAccount -> choices(element, label)
            BWAnywhereNumbers, BWSimultaneousRingNumbers -> numbers(element, label)
            else -> list.addView(Switch(activity).apply {
                text = label
                tag = element
                isChecked = presenter.getBoolValue(element)
                setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                    override fun onCheckedChanged(view: CompoundButton, checked: Boolean) {
                        if (accepted(element, checked)) return presenter.updateBoolValue(element, checked)
                        // On refusal the listener is taken off while the switch is set back, so
                        // the undo does not run this check again and store the old value. It is
                        // then put back for the next toggle.
                        view.setOnCheckedChangeListener(null)
                        view.isChecked = !checked
                        view.setOnCheckedChangeListener(this)
                    }
                })
            })
        }
    }

    /** A text field storing its text through [store] once accepted (and changed). */
    private fun field(element: IGuiElement, value: String?, store: (String) -> Unit) = EditText(activity).apply {
        tag = element
        setSingleLine()
        setText(value.orEmpty())
        // BWPassword masks its text, the numbers get a phone keypad, and all others take plain
        // text.
        inputType = if (element == BWPassword) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            else if (element in NUMBERS) InputType.TYPE_CLASS_PHONE else InputType.TYPE_CLASS_TEXT
        imeOptions = EditorInfo.IME_ACTION_DONE
        fun commit() {
            val text = text.toString().trim()
            // Compared with the value the field was built with, so leaving a field untouched
            // stores nothing.
            if (text == value.orEmpty()) return
            // A refused text gets both the toast from accepted and the field's error from a second
            // validate call.
            if (accepted(element, text)) store(text) else error = presenter.validate(element, text).message
        }
        // Returning false leaves the default handling of the Done action in place.
        setOnEditorActionListener { _, _, _ -> commit(); false }
        setOnFocusChangeListener { _, focused -> if (!focused) commit() }
    }

    /** A list element: a spinner of the presenter's choices, storing the chosen value. */
    private fun choices(element: EGuiElement, label: String) {
        val entries = ArrayList<String>()
        val values = ArrayList<String>()
        // The presenter fills entries (shown) and values (stored) side by side, so a position
        // picks the same choice in both.
        presenter.updateListPreferenceEntries(element, entries, values)
        list.addView(TextView(activity).apply { text = label })
        list.addView(Spinner(activity).apply {
            tag = element
            adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, entries)
            // indexOf gives -1 when the stored value is not among the choices, and coerceAtLeast
            // turns it into 0, the first entry. Passing false selects without animating.
            setSelection(values.indexOf(presenter.getStringValue(element)).coerceAtLeast(0), false)
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // Stores only when the picked value differs from the stored one, so a
                    // selection matching the current value writes nothing.
                    if (values[position] != presenter.getStringValue(element)) presenter.updateStringValue(element, values[position])
                }

                override fun onNothingSelected(parent: AdapterView<*>?) = Unit
            }
        })
    }

    /** The rows of a growing list of numbers, each removable, and a button adding an empty one. */
    private fun numbers(element: EGuiElement, label: String) {
        list.addView(TextView(activity).apply { text = label })
        // One row per entry. Each field is tagged and validated as DynamicElement(element, index),
        // so the rule sees which entry it checks. Example: with 3 numbers, rows for indexes 0, 1
        // and 2 are built.
        for (index in 0 until presenter.getDynamicCount(element)) {
            list.addView(LinearLayout(activity).apply {
                addView(field(AbstractPreferencePresenter.DynamicElement(element, index), presenter.getStringValue(element, index)) {
                    presenter.updateStringValue(element, index, it)
                }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                addView(Button(activity).apply {
                    text = getString(R.string.tBwRemoveNumber)
                    // Removing shifts the later indexes down, so the whole page is rebuilt to keep
                    // each row's index matching the presenter's.
                    setOnClickListener { presenter.removeDynamicElement(element, index); build() }
                })
            })
        }
        list.addView(Button(activity).apply {
            text = getString(R.string.tBwAddNumber)
            tag = element
            // The added entry appears as a new row only because the page is rebuilt.
            setOnClickListener { presenter.addDynamicElement(element); build() }
        })
    }

    /** Whether the presenter's rule takes [value]; if not, the user is told why. */
    private fun accepted(element: IGuiElement, value: Any): Boolean {
        // The message is shown only on refusal; an accepted value shows nothing.
        val result = presenter.validate(element, value)
        if (!result.valid) Toast.makeText(activity, result.message, Toast.LENGTH_LONG).show()
        return result.valid
    }

    private companion object {
        /**
         * The log-in rows, always first and in this order, before any service.
         */
        val ACCOUNT = listOf(BWXspServer, BWChooseAccount, BWUsername, BWPassword, BWEnterpriseCallsEnabled)
        val NUMBERS = setOf(BWCFAlwaysNumber, BWCFBusyNumber, BWCFNoAnswerNumber, BWRemoteOfficeNumber,
            BWAnywhereNumbers, BWSimultaneousRingNumbers)
        /**
         * Holds the XSI server, username, password and the four single numbers. The two number
         * lists are taken out because numbers builds them, and BWChooseAccount is not here.
         */
        val TEXTS = setOf(BWXspServer, BWUsername, BWPassword) + NUMBERS - setOf(BWAnywhereNumbers, BWSimultaneousRingNumbers)

        /** Each service with its settings, in the order shown. */
        val SERVICES = linkedMapOf(
            BroadworksCallForwardAlways to listOf(BWCFAlwaysEnabled, BWCFAlwaysNumber, BWCFAlwaysRingSplash),
            BroadworksCallForwardBusy to listOf(BWCFBusyEnabled, BWCFBusyNumber),
            BroadworksCallForwardNoAnswer to listOf(BWCFNoAnswerEnabled, BWCFNoAnswerNumber, BWCFNoAnswerNumOfRings),
            BroadworksDoNotDisturb to listOf(BWDndEnabled, BWDndRingSplash),
            BroadworksAnywhere to listOf(BWAnywhereEnabled, BWAnywhereNumbers),
            BroadworksRemoteOffice to listOf(BWRemoteOfficeEnabled, BWRemoteOfficeNumber),
            BroadworksSimultaneousRing to listOf(BWSimultaneousRingEnabled, BWSimultaneousRingDoNotRingOnCall, BWSimultaneousRingNumbers))

        /**
         * Needs an entry for every service and setting that build or row can reach, since both
         * look labels up with getValue.
         */
        val LABELS = mapOf(
            BroadworksAnywhere to R.string.tBwAnywhere, BroadworksCallForwardAlways to R.string.tBwCallForwardAlways,
            BroadworksCallForwardBusy to R.string.tBwCallForwardBusy, BroadworksCallForwardNoAnswer to R.string.tBwCallForwardNoAnswer,
            BroadworksDoNotDisturb to R.string.tBwDoNotDisturb, BroadworksRemoteOffice to R.string.tBwRemoteOffice,
            BroadworksSimultaneousRing to R.string.tBwSimultaneousRing,
            BWXspServer to R.string.tBwXsiServer, BWChooseAccount to R.string.tAccount, BWUsername to R.string.tBwUsername, BWPassword to R.string.tBwPassword,
            BWEnterpriseCallsEnabled to R.string.tBwEnterpriseCalls, BWAnywhereEnabled to R.string.tBwAlertAllLocations,
            BWAnywhereNumbers to R.string.tBwLocationNumbers,
            BWCFAlwaysEnabled to R.string.tBwEnabled, BWCFBusyEnabled to R.string.tBwEnabled, BWCFNoAnswerEnabled to R.string.tBwEnabled,
            BWDndEnabled to R.string.tBwEnabled, BWRemoteOfficeEnabled to R.string.tBwEnabled, BWSimultaneousRingEnabled to R.string.tBwEnabled,
            BWCFAlwaysNumber to R.string.tBwForwardTo, BWCFBusyNumber to R.string.tBwForwardTo, BWCFNoAnswerNumber to R.string.tBwForwardTo,
            BWCFAlwaysRingSplash to R.string.tBwRingSplash, BWDndRingSplash to R.string.tBwRingSplash,
            BWCFNoAnswerNumOfRings to R.string.tBwNumberOfRings, BWRemoteOfficeNumber to R.string.tBwRemoteOfficeNumber,
            BWSimultaneousRingDoNotRingOnCall to R.string.t_do_not_ring_if_i_am_already_on_call,
            BWSimultaneousRingNumbers to R.string.tBwRingNumbers)
    }
}
