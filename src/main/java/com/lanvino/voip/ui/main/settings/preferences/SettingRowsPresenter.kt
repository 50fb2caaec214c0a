package com.lanvino.voip.ui.main.settings.preferences

import com.lanvino.common.controller.settings.branding.EGuiVisibility
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.controller.settings.core.types.SettingType
import com.lanvino.common.controller.settings.gui.EGuiElement
import com.lanvino.common.controller.settings.gui.IGuiElement
import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.ui.main.settings.AbstractPreferencePresenter
import com.lanvino.voip.ui.main.settings.bw.ValidateResult
import java.util.AbstractList

/**
 * A preference screen's rows ([rows], see EPreference): the values are read from the settings when
 * the presenter is made, each change is checked, kept, and written to the settings in one go by
 * [store] (when the screen pauses, and when the presenter goes away).
 */
abstract class SettingRowsPresenter : AbstractPreferencePresenter() {

    /** The rows of this screen, in order. */
    protected abstract val rows: List<EPreference>

    private val settings: Settings
        get() = BriaGraph.settings

    /** The value of each setting row: as stored, or as changed here. */
    private val mValues = HashMap<EPreference, Any>()

    /** Changed rows not stored yet. */
    private val mChanged = LinkedHashMap<EPreference, Any>()

    /** The rows shown now. */
    val shownRows: List<EPreference>
        get() = rows.filter { getPreferenceVisibility(it) != EGuiVisibility.Hidden }

    fun text(row: EPreference): String = getStringValue(row) ?: ""

    fun isOn(row: EPreference): Boolean = getBoolValue(row)

    /** The labels of a choice row, and the values stored for them. */
    fun choices(row: EPreference): Pair<List<String>, List<String>> {
        val labels = ArrayList<String>()
        val values = ArrayList<String>()
        if (shouldUpdateListPreferenceEntries(row)) {
            updateListPreferenceEntries(row, labels, values)
        }
        return labels to values
    }

    /** Checks [value] for [row] and keeps it when valid; the result tells what is wrong otherwise. */
    fun change(row: EPreference, value: Any): ValidateResult {
        val result = validate(row, value)
        if (result.valid) {
            if (value is Boolean) updateBoolValue(row, value) else updateStringValue(row, value.toString())
        }
        return result
    }

    /** Writes the changed rows to the settings. */
    fun store() = saveData()

    override fun getSettingsThatInfluenceVisibilities(): Set<Any> =
        rows.mapNotNullTo(HashSet<Any>()) { it.feature } + rows.mapNotNull { it.dependsOn }

    override fun getVisibilities(): Map<EGuiElement, EGuiVisibility> = BriaGraph.guiVisibilityStore.guiVisibilities

    override fun getPreferenceVisibility(element: IGuiElement): EGuiVisibility {
        if (element is EPreference) {
            val feature = element.feature
            val switch = element.dependsOn
            if ((feature != null && !settings.getBool(feature)) || (switch != null && !getBoolValue(switch))) {
                return EGuiVisibility.Hidden
            }
        }
        return super.getPreferenceVisibility(element)
    }

    override fun prepareData() {
        for (row in rows) {
            val setting = row.setting ?: continue
            mValues[row] = when (setting.type) {
                SettingType.BOOL -> settings.getBool(setting)
                SettingType.INT -> settings.getInt(setting)
                else -> settings.getStr(setting)
            }
        }
    }

    override fun saveData() {
        if (mChanged.isEmpty()) return
        val transaction = settings.startTransaction()
        for ((row, value) in mChanged) {
            transaction.set(row.setting!!, value)
        }
        mChanged.clear()
        transaction.commitUpdates()
    }

    override fun getStringValue(element: IGuiElement): String? = mValues[element]?.toString()

    override fun getBoolValue(element: IGuiElement): Boolean = mValues[element] == true

    override fun shouldUpdateListPreferenceEntries(element: IGuiElement): Boolean =
        element is EPreference && element.kind == EPreference.Kind.Choice

    override fun updateListPreferenceEntries(element: IGuiElement, listEntriesToFill: AbstractList<String>,
                                             listEntryValuesToFill: AbstractList<String>) {
        val choices = (element as EPreference).choices
        choices.forEachIndexed { index, label ->
            listEntriesToFill.add(getString(label))
            listEntryValuesToFill.add(index.toString())
        }
    }

    override fun addDynamicElement(element: IGuiElement) =
        throw UnsupportedOperationException("$element is not a list of rows")

    override fun removeDynamicElement(element: IGuiElement, index: Int) =
        throw UnsupportedOperationException("$element is not a list of rows")

    override fun updateStringValue(element: IGuiElement, pos: Int, value: String) =
        throw UnsupportedOperationException("$element is not a list of rows")

    override fun updateStringValue(element: IGuiElement, value: String) {
        val row = element as EPreference
        keep(row, if (row.setting?.type == SettingType.INT) value.trim().toInt() else value.trim())
        super.updateStringValue(element, value)
    }

    override fun updateBoolValue(element: IGuiElement, value: Boolean) {
        keep(element as EPreference, value)
        super.updateBoolValue(element, value)
    }

    /** A number must be a whole number of at least 1; a prefix is made of what can be dialled. */
    override fun validate(guiElement: IGuiElement, value: Any?): ValidateResult {
        val row = guiElement as? EPreference ?: return super.validate(guiElement, value)
        val text = value.toString().trim()
        val valid = when {
            row.kind == EPreference.Kind.Number -> (text.toIntOrNull() ?: 0) >= 1
            row == EPreference.CustomPrefix -> text.all { it.isDigit() || it in "+*#" }
            else -> true
        }
        return ValidateResult().apply {
            this.valid = valid
            if (!valid) message = getString(row.error)
        }
    }

    private fun keep(row: EPreference, value: Any) {
        mValues[row] = value
        mChanged[row] = value
    }
}

/** Notifications, contacts, call and push-to-talk preferences, and the way to the colours. */
class PreferencesPresenter : SettingRowsPresenter() {
    override val rows = listOf(EPreference.NotificationsHeader, EPreference.Notifications, EPreference.NotifyMissedCalls,
        EPreference.NotifyMessages, EPreference.NotifyVoicemail, EPreference.ContactsHeader, EPreference.ContactSortOrder,
        EPreference.ContactDisplayOrder, EPreference.CallsHeader, EPreference.PlayKeypadTone, EPreference.ShowUriDomain,
        EPreference.PlayPttTone, EPreference.AppearanceHeader, EPreference.Colors)
}

class AdvancedSettingsPresenter : SettingRowsPresenter() {
    override val rows = listOf(EPreference.MaxCalls, EPreference.CustomPrefixCalling, EPreference.CustomPrefix,
        EPreference.Qos, EPreference.Allow3gCall, EPreference.StripDash, EPreference.CallerIdMatching,
        EPreference.PttSessionTimeout)
}

class CollabSettingsPresenter : SettingRowsPresenter() {
    override val rows = listOf(EPreference.Collaboration, EPreference.CollabRecording)
}

class SecuritySettingsPresenter : SettingRowsPresenter() {
    override val rows = listOf(EPreference.Biometric)
}

