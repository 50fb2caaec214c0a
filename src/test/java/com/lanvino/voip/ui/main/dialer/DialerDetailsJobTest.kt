/*
 * Covers dialer details with the CallScreenKit helpers: dial, calls, dialogRoot, openCallScreen
 * and settle. Before each test, the audio and phone state permissions are granted and a new domain
 * is taken for the accounts. Each test launches the app, adds one or two SIP accounts and drives
 * the dialer. It then checks the calls BriaGraph.phoneCtrl holds and hangs up through the call
 * screen. After each test, CallScreenKit.endCalls runs.
 */
package com.lanvino.voip.ui.main.dialer

import android.Manifest
import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.GraphTestKit
import com.lanvino.voip.Launcher
import com.lanvino.voip.R
import com.lanvino.voip.ui.call.CallScreenKit
import com.lanvino.voip.ui.call.CallScreenKit.calls
import com.lanvino.voip.ui.call.CallScreenKit.dial
import com.lanvino.voip.ui.call.CallScreenKit.dialogRoot
import com.lanvino.voip.ui.call.CallScreenKit.openCallScreen
import com.lanvino.voip.ui.call.CallScreenKit.settle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * The dialer's details: the invalid-number warning, redial on an empty number, the account
 * chooser with two accounts and prefix calling from the quick-start menu (voicemail on a long press
 * of 1: VoicemailTest).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class DialerDetailsJobTest {

    /**
     * A getter, so each use reads the current Robolectric application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Set anew for each test in grant().
     */
    private lateinit var domain: String

    @Before
    fun grant() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE)
        domain = GraphTestKit.freshDomain()
    }

    /**
     * Walks the view tree depth-first. A TextView yields its text, a ViewGroup the texts of its
     * children in order, and any other view nothing. Unlike Ui.texts it does not check whether a
     * view is shown.
     */
    private fun texts(v: View): List<String> =
        if (v is TextView) listOf(v.text.toString())
        else (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { texts(g.getChildAt(it)) } }.orEmpty()

    private fun Activity.edit() = findViewById<EditText>(R.id.dialer_edit)

    /** Hangs up the call the dialer started, from the call screen. */
    private fun hangUp(main: Activity) {
        // The call screen is opened for the main activity and its hang-up button is pressed. After
        // a settle, no call may remain.
        openCallScreen(main).findViewById<View>(R.id.call_screen_hangup).performClick()
        settle()
        assertEquals(0, BriaGraph.phoneCtrl.callCount)
    }

    @After
    fun endCalls() = CallScreenKit.endCalls()

    @Test
    fun anInvalidNumberIsWarnedAboutAndAnEmptyNumberRedialsTheLastOne() {
        val main = Launcher.launch()
        GraphTestKit.account(EAccountType.Sip, "redialer", domain)
        settle()
        // Typed on the keyboard: an address with no user.
        main.edit().setText("@bob")
        // dial is given no keys here, so the text already typed is what gets dialed.
        dial(main.window.decorView)
        val warning = ShadowDialog.getLatestDialog()
        assertTrue(warning.isShowing)
        // The dialog is identified by the localized warning title among its texts.
        assertTrue(texts(warning.window!!.decorView).contains(app.getString(R.string.tWarning)))
        // The warning replaces the call; no call is started.
        assertEquals(0, BriaGraph.phoneCtrl.callCount)
        warning.dismiss()

        main.edit().setText("")
        dial(main.window.decorView, R.id.dialer_button_4, R.id.dialer_button_2)
        // calls() describes each call as number:state; here that is one call to 42 that connected.
        assertEquals(listOf("42:CONNECTED"), calls())
        hangUp(main)
        // Call with nothing typed: the last number comes back, to be called again.
        dial(main.window.decorView)
        // The box gets back the last number, 42, from the call just ended, and dialing alone does
        // not start a call.
        assertEquals("42", main.edit().text.toString())
        assertEquals(0, BriaGraph.phoneCtrl.callCount)
    }

    @Test
    fun withTwoAccountsALongPressOnCallAsksWhichAccountCalls() {
        val main = Launcher.launch()
        val first = GraphTestKit.account(EAccountType.Sip, "first", domain)
        val second = GraphTestKit.account(EAccountType.Sip, "second", domain)
        // Both accounts must be registered, or the chooser might not list two.
        GraphTestKit.waitFor("both registered") { listOf(first, second).all { it.state == ERegistrationState.Registered } }
        main.edit().setText("42")
        // A long press on the dial button, rather than a plain click, opens the account chooser.
        main.findViewById<View>(R.id.dialer_button_dial).performLongClick()
        settle()
        val list = dialogRoot().findViewById<RecyclerView>(R.id.account_select_list)
        list.measure(0, 0)
        // The list is measured and laid out by hand to 1000×1000 so its rows exist as child views
        // to click.
        list.layout(0, 0, 1000, 1000)
        assertEquals(2, list.adapter!!.itemCount)
        // Child 1 is the second row. The assertion below shows that it calls through the account
        // "second".
        list.getChildAt(1).performClick()
        settle()
        assertEquals(listOf(second.nickname), BriaGraph.phoneCtrl.callListCopy.map { it.accountNickname })
        hangUp(main)
    }

    @Test
    fun aPrefixCallGoesOutFromTheQuickStartMenu() {
        // The brand offers prefix calls and the user set a prefix.
        BriaGraph.settings.set(ESetting.FeatureCustomPrefixCalling, true)
        // The prefix option needs the brand feature and the user's switch both on, plus a prefix
        // of 99.
        BriaGraph.settings.set(ESetting.CustomPrefixCallingEnabled, true)
        BriaGraph.settings.set(ESetting.CustomPrefix, "99")
        val main = Launcher.launch()
        GraphTestKit.account(EAccountType.Sip, "prefixer", domain)
        settle()
        main.edit().setText("42")
        // With a number typed, the voicemail button opens the quick-start menu checked here.
        main.findViewById<View>(R.id.dialer_button_vm).performClick()
        settle()
        val list = dialogRoot().findViewById<RecyclerView>(R.id.quick_start_list)
        list.measure(0, 0)
        list.layout(0, 0, 1000, 1000)
        val texts = (0 until list.childCount).map { (list.getChildAt(it).findViewById<TextView>(R.id.quick_start_item_text)).text.toString() }
        // The Prefix Call row is found by its localized text, not by its position.
        list.getChildAt(texts.indexOf(app.getString(R.string.tPrefixCall))).performClick()
        settle()
        // The prefix 99 goes before the typed 42, giving a connected call to 9942.
        assertEquals(listOf("9942:CONNECTED"), calls())
        hangUp(main)
    }
}
