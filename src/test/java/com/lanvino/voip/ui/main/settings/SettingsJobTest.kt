/*
 * Drives the Settings tab like a user and checks what it stores in BriaGraph.settings and shows on
 * screen: notification and sort preferences, a tab-bar colour, and a max-calls value refused when
 * it is not 1 or more. The second test uses AdvancedSettingsPresenter directly to show that the
 * custom prefix rows follow their feature flag and switch, and that only a dialable prefix is
 * stored.
 */
package com.lanvino.voip.ui.main.settings

import android.graphics.drawable.ColorDrawable
import android.widget.EditText
import android.widget.ScrollView
import android.widget.Spinner
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.voip.Launcher
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.Ui
import com.lanvino.voip.ui.main.settings.preferences.AdvancedSettingsPresenter
import com.lanvino.voip.ui.main.settings.preferences.EPreference
import com.rarepebble.colorpicker.ColorPickerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Preferences, colours and advanced settings changed from the Settings tab, stored and applied. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class SettingsJobTest {
    /**
     * Reads BriaGraph.settings on each use rather than keeping one instance.
     */
    private val settings get() = BriaGraph.settings

    @Test
    fun preferencesColoursAndAdvancedSettingsAreStoredAndApplied() {
        val a = Launcher.launch()
        Ui.described(a, "Settings").performClick()
        Ui.settle()
        assertTrue(Ui.texts(a).toString(), Ui.texts(a).containsAll(listOf("Accounts", "Preferences", "Advanced", "About")))

        Ui.tap(a, "Preferences")
        // Notifications off takes the kinds of notification away.
        assertTrue(Ui.texts(a).toString(), "Missed calls" in Ui.texts(a))
        Ui.text(a, "Show notifications").performClick()
        Ui.settle()
        assertFalse("Missed calls" in Ui.texts(a))
        // The first shown spinner is set to its second entry; the stored ContactSortOrder of 1 is
        // checked below.
        Ui.views(a.window.decorView).filterIsInstance<Spinner>().first { it.isShown }.setSelection(1)
        Ui.settle()

        // A brand colour picked for the tab bar colours it at once.
        Ui.views(a.window.decorView).filterIsInstance<ScrollView>().first { it.isShown }.scrollTo(0, 10_000)
        Ui.tap(a, "Select colours")
        Ui.tap(a, "Tab bar")
        (Ui.shownId(a, R.id.single_color_picker_screen_color_picker_view) as ColorPickerView).setCurrentColor(0xFF2E7D32.toInt())
        Ui.menu(a, R.id.mi_single_color_picker_save)
        // The colour is stored as a string, and decoding it must give the same Int.
        assertEquals(0xFF2E7D32.toInt(), Coloring.decodeColor(settings.getStr(ESetting.ColorTabBar)))
        assertEquals(0xFF2E7D32.toInt(), (a.findViewById<android.view.View>(R.id.main_coordinator_tabs).background as ColorDrawable).color)
        a.onBackPressed()
        Ui.settle()
        // The stored preferences are checked only after both screens are left.
        a.onBackPressed()
        Ui.settle()
        assertFalse(settings.getBool(ESetting.NotificationsEnabled))
        assertEquals(1, settings.getInt(ESetting.ContactSortOrder))

        // A number that is no number of calls is refused and not stored.
        Ui.tap(a, "Advanced")
        // The first shown field on the Advanced screen is the maximum number of calls.
        val maxCalls = Ui.views(a.window.decorView).filterIsInstance<EditText>().first { it.isShown }
        maxCalls.setText("0")
        assertEquals("Enter a whole number of 1 or more.", maxCalls.error.toString())
        maxCalls.setText("2")
        assertNull(maxCalls.error)
        a.onBackPressed()
        Ui.settle()
        // Only the valid value, 2, is stored after leaving the screen.
        assertEquals(2, settings.getInt(ESetting.MaxCallsAllowed))
    }

    @Test
    fun thePrefixShowsWithItsFeatureAndSwitchAndTakesOnlyWhatCanBeDialled() {
        // onCreate builds the rows, and shownRows is read again after each change.
        val advanced = AdvancedSettingsPresenter().apply { onCreate() }
        assertFalse(EPreference.CustomPrefixCalling in advanced.shownRows)
        settings.set(ESetting.FeatureCustomPrefixCalling, true)
        assertTrue(EPreference.CustomPrefixCalling in advanced.shownRows)
        assertFalse(EPreference.CustomPrefix in advanced.shownRows)
        advanced.change(EPreference.CustomPrefixCalling, true)
        assertTrue(EPreference.CustomPrefix in advanced.shownRows)

        // A letter makes the prefix invalid, while digits, +, * and # are taken and the spaces
        // around them are trimmed before storing.
        assertFalse(advanced.change(EPreference.CustomPrefix, "9a").valid)
        assertTrue(advanced.change(EPreference.CustomPrefix, " +1*# ").valid)
        advanced.store()
        assertEquals("+1*#", settings.getStr(ESetting.CustomPrefix))
        assertTrue(settings.getBool(ESetting.CustomPrefixCallingEnabled))
    }
}
