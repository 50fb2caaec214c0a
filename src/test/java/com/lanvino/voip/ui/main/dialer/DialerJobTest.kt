package com.lanvino.voip.ui.main.dialer

import android.Manifest
import android.os.Looper
import android.widget.EditText
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.AbstractRegistrationChannel
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.GraphTestKit
import com.lanvino.voip.Launcher
import com.lanvino.voip.R
import com.lanvino.voip.ui.call.CallActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 1: a number typed on the dialer's keypad is called through the active SIP account. */
@RunWith(RobolectricTestRunner::class)
class DialerJobTest {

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
        assertEquals(ERegistrationState.Registered, account.state)

        for (key in listOf(R.id.dialer_button_5, R.id.dialer_button_5, R.id.dialer_button_1, R.id.dialer_button_2)) {
            activity.findViewById<android.view.View>(key).performClick()
        }
        assertEquals("5512", activity.findViewById<EditText>(R.id.dialer_edit).text.filter(Char::isDigit).toString())
        activity.findViewById<android.view.View>(R.id.dialer_button_dial).performClick()
        settle()

        assertEquals(1, BriaGraph.phoneCtrl.callCount)
        assertEquals("", activity.findViewById<EditText>(R.id.dialer_edit).text.toString())
        // The app opens its call screen on the new call.
        val callScreen = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: shadowOf(activity).nextStartedActivity
        assertEquals(CallActivity::class.java.name, callScreen.component!!.className)
        val call = Robolectric.buildActivity(CallActivity::class.java, callScreen).setup().get()
        settle()
        call.findViewById<android.view.View>(R.id.call_screen_hangup).performClick()
        settle()
        assertEquals(0, BriaGraph.phoneCtrl.callCount)
    }
}
