package com.lanvino.voip.ui.call.vccs

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.counterpath.sdk.SipVccsAccountApi
import com.counterpath.sdk.android.SipPhoneAndroid
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.GraphTestKit
import com.lanvino.voip.Launcher
import com.lanvino.voip.R
import com.lanvino.voip.ui.call.CallActivity
import com.lanvino.voip.ui.call.CallScreenKit
import com.lanvino.voip.ui.call.CallScreenKit.calls
import com.lanvino.voip.ui.call.CallScreenKit.dialogRoot
import com.lanvino.voip.ui.call.CallScreenKit.openCallScreen
import com.lanvino.voip.ui.call.CallScreenKit.settle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Conferences: a conference created with a PIN asks for it on the call screen; the bridge
 * is called once the conference took the PIN, an empty or wrong PIN is told on the field.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class ConferencePinJobTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun collaboration() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE)
        BriaGraph.settings.set(ESetting.FeatureCollaboration, true)
    }

    @After
    fun endCalls() = CallScreenKit.endCalls()

    /** Alice creates a conference with PIN 4321; the app opens its link and is asked for the PIN. */
    private fun askedForPin(user: String): Activity {
        GraphTestKit.account(EAccountType.Sip, user, GraphTestKit.freshDomain())
        val room = "PIN${System.nanoTime()}"
        SipVccsAccountApi.get(SipPhoneAndroid(app)).joinConference("https://localhost/join/$room", "Alice", "4321")
        // The app brings its call screen up for the PIN.
        val screen = Launcher.launch(Intent.ACTION_VIEW, "softphonecollab://localhost/join/$room")
        assertTrue(screen is CallActivity)
        assertEquals(emptyList<String>(), calls())
        assertEquals(app.getString(R.string.tCollab_PinPasscodeRequired),
            screen.findViewById<TextView>(R.id.collab_overlay_status_title).text.toString())
        return screen
    }

    @Test
    fun aConferenceWithAPinIsJoinedOnceItsPinIsGiven() {
        val screen = askedForPin("pinned")
        val dialog = dialogRoot()
        val field = dialog.findViewById<EditText>(R.id.pin_entry_field)
        val ok = dialog.findViewById<View>(R.id.pin_entry_ok)

        // No PIN: told on the field, nothing sent.
        ok.performClick()
        settle()
        assertEquals(app.getString(R.string.tCollab_PinEmpty), field.error.toString())
        // A wrong PIN: the conference refuses it and the entry stays for another try.
        field.setText("1111")
        ok.performClick()
        settle()
        assertEquals(app.getString(R.string.tCollab_WrongPin), field.error.toString())
        assertEquals(emptyList<String>(), calls())

        field.setText("4321")
        ok.performClick()
        settle()
        assertEquals(1, calls().size)
        assertTrue(calls().single().endsWith(":CONNECTED"))
        assertEquals(false, BriaGraph.collaborationController.getMonitoredConference()!!.pinRequired)
        // The PIN entry's call screen closed; the conference call has its own.
        assertTrue(screen.isFinishing)
        openCallScreen(screen).findViewById<View>(R.id.call_screen_hangup).performClick()
        settle()
        assertEquals(0, BriaGraph.phoneCtrl.callCount)
    }

    @Test
    fun cancellingThePinEntryLeavesTheConference() {
        val screen = askedForPin("shy")
        dialogRoot().findViewById<View>(R.id.pin_entry_cancel).performClick()
        settle()
        assertNull(BriaGraph.collaborationController.getMonitoredConference())
        assertEquals(emptyList<String>(), calls())
        assertTrue(screen.isFinishing)
    }
}
