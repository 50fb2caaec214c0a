/*
 * Checks that the dialer places calls through a registered SIP account in three ways: keys tapped
 * on the keypad, a number pasted into the box, and a device contact suggested from keypad letters.
 * A local settle alternates waiting for queued registration work with idling the main looper.
 * After dialing, the tests read BriaGraph.phoneCtrl for the number of calls and their remote
 * users. The first test also opens the call screen the app started and hangs up there; the last
 * test ends its call through CallScreenKit.
 */
package com.lanvino.voip.ui.main.dialer

import android.Manifest
import android.os.Looper
import android.widget.EditText
import android.provider.ContactsContract.CommonDataKinds.Phone
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.contacts.local.DeviceContacts
import com.lanvino.common.controller.contacts.local.DeviceContacts.Companion.add
import com.lanvino.common.controller.accounts.core.registration.channels.AbstractRegistrationChannel
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.GraphTestKit
import com.lanvino.voip.Launcher
import com.lanvino.voip.R
import com.lanvino.voip.ui.call.CallActivity
import com.lanvino.voip.ui.call.CallScreenKit
import com.lanvino.voip.ui.main.contacts.Ui
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A number typed on the dialer's keypad is called through the active SIP account. */
@RunWith(RobolectricTestRunner::class)
class DialerJobTest {

    /**
     * Each of the three rounds first waits for AbstractRegistrationChannel's queued work, then
     * runs the main-looper tasks that are due.
     */
    private fun settle() = repeat(3) {
        AbstractRegistrationChannel.awaitQueued()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aKeypadNumberIsCalledThroughTheActiveAccount() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE)
        val activity = Launcher.launch()
        val account = GraphTestKit.account(EAccountType.Sip, "dialerjob", GraphTestKit.freshDomain())
        settle()
        // A single settle is expected to be enough for registration, so the state is asserted
        // directly rather than waited for.
        assertEquals(ERegistrationState.Registered, account.state)

        // Tapping 5, 5, 1 and 2 in this order must build "5512".
        for (key in listOf(R.id.dialer_button_5, R.id.dialer_button_5, R.id.dialer_button_1, R.id.dialer_button_2)) {
            activity.findViewById<android.view.View>(key).performClick()
        }
        // Only digits are compared, so any separators the box inserts do not matter.
        assertEquals("5512", activity.findViewById<EditText>(R.id.dialer_edit).text.filter(Char::isDigit).toString())
        activity.findViewById<android.view.View>(R.id.dialer_button_dial).performClick()
        settle()

        assertEquals(1, BriaGraph.phoneCtrl.callCount)
        // The box is emptied once the call is placed.
        assertEquals("", activity.findViewById<EditText>(R.id.dialer_edit).text.toString())
        // The app opens its call screen on the new call.
        val callScreen = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: shadowOf(activity).nextStartedActivity
        assertEquals(CallActivity::class.java.name, callScreen.component!!.className)
        // The CallActivity is built from that very intent; setup() takes it through create, start
        // and resume.
        val call = Robolectric.buildActivity(CallActivity::class.java, callScreen).setup().get()
        settle()
        call.findViewById<android.view.View>(R.id.call_screen_hangup).performClick()
        settle()
        // Hanging up leaves no call.
        assertEquals(0, BriaGraph.phoneCtrl.callCount)
    }

    @Test
    fun aNumberPastedIntoTheDialerIsCalled() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE)
        val activity = Launcher.launch()
        GraphTestKit.account(EAccountType.Sip, "pastejob", GraphTestKit.freshDomain())
        settle()
        // The number box keeps the platform's edit menu (DisableEditMenuOnDialpad is off): Paste.
        activity.getSystemService(android.content.ClipboardManager::class.java)
            .setPrimaryClip(android.content.ClipData.newPlainText("number", "555 0142"))
        val box = activity.findViewById<EditText>(R.id.dialer_edit)
        box.requestFocus()
        // Paste goes through the box's own context-menu action, which needs the focus requested
        // just before it.
        box.onTextContextMenuItem(android.R.id.paste)
        settle()
        assertEquals("5550142", box.text.filter(Char::isDigit).toString())
        activity.findViewById<android.view.View>(R.id.dialer_button_dial).performClick()
        settle()
        // single() also asserts that exactly one call was placed.
        assertEquals("5550142", BriaGraph.phoneCtrl.callListCopy.single().remoteUser.filter(Char::isDigit))
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    fun keypadDigitsSuggestDeviceContactsWhoseTapCallsTheirNumber() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS)
        // The same two contacts as in the picker tests: Ada has a mobile number, 5550101, and Bob
        // a home number, 5550200.
        DeviceContacts.install().apply {
            add("Ada", "Lovelace", Phone.TYPE_MOBILE to "5550101")
            add("Bob", "Builder", Phone.TYPE_HOME to "5550200")
        }
        val activity = Launcher.launch()
        GraphTestKit.account(EAccountType.Sip, "t9job", GraphTestKit.freshDomain())
        settle()
        // 2-3 spells "Ad" on the keypad: Ada matches by name, Bob does not.
        activity.findViewById<android.view.View>(R.id.dialer_button_2).performClick()
        activity.findViewById<android.view.View>(R.id.dialer_button_3).performClick()
        // Suggestions arrive asynchronously, so the test waits for them.
        Ui.waitFor("the suggestion", activity) { "Ada Lovelace" in Ui.texts(activity) }
        assertFalse("Bob Builder" in Ui.texts(activity))

        Ui.tap(activity, "Ada Lovelace")
        // A tap on the suggestion places the call directly, with no dial button pressed.
        Ui.waitFor("the call") { BriaGraph.phoneCtrl.callCount == 1 }
        // The call goes to Ada's mobile number exactly as stored, with no formatting.
        assertEquals("5550101", BriaGraph.phoneCtrl.callListCopy.single().remoteUser)
        // No hang-up happens on screen here, so the call is ended through CallScreenKit.
        CallScreenKit.endCalls()
    }
}
