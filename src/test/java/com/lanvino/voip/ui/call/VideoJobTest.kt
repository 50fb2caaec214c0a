package com.lanvino.voip.ui.call

import android.Manifest
import android.content.pm.PackageManager
import androidx.viewpager.widget.ViewPager
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.GraphTestKit
import com.lanvino.voip.Launcher
import com.lanvino.voip.R
import com.lanvino.voip.ui.call.CallScreenKit.calls
import com.lanvino.voip.ui.call.CallScreenKit.dial
import com.lanvino.voip.ui.call.CallScreenKit.openCallScreen
import com.lanvino.voip.ui.call.CallScreenKit.settle
import com.lanvino.voip.ui.call.CallScreenKit.tapMenuItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Job 3, video: it is licence-gated and this build has no video licence (the licence server
 * refuses), so the gate must hold from the start even with a camera and video turned on.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class VideoJobTest {

    @After
    fun endCalls() = CallScreenKit.endCalls()

    @Test
    fun withoutAVideoLicenceACallOffersNoVideoAndNothingStartsIt() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CAMERA)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        val main = Launcher.launch()
        val account = GraphTestKit.account(EAccountType.Sip, "watcher", GraphTestKit.freshDomain())
        BriaGraph.accounts.updateAccount(account, account.data.transaction.set(EAccountSetting.VideoEnabled, true))
        settle()
        dial(main.window.decorView, R.id.dialer_button_5, R.id.dialer_button_5, R.id.dialer_button_1)
        val screen = openCallScreen(main)

        // What the user sees: the call page alone (no video page to swipe to), no "Add video".
        assertEquals(1, screen.findViewById<ViewPager>(R.id.call_screen_view_pager).adapter!!.count)
        assertFalse(tapMenuItem(screen, R.id.call_option_add_video))
        // The calls API behind those controls refuses too: no video, sent or swapped.
        val callsApi = BriaGraph.phoneCtrl.callsApi
        assertFalse(callsApi.startVideo())
        callsApi.startCapture()
        callsApi.swapCamera()
        settle()
        assertFalse(callsApi.activeCall!!.isVideo)
        // A video call, as the contact screens place one, is refused with its reason.
        assertFalse(BriaGraph.phoneCtrl.callVideo("552", account, ""))
        assertEquals(app.getString(R.string.tPhoneCtrlNoVideo), BriaGraph.phoneCtrl.lastError.description)
        assertEquals(listOf("551:CONNECTED"), calls())

        screen.findViewById<android.view.View>(R.id.call_screen_hangup).performClick()
        settle()
        assertEquals(0, BriaGraph.phoneCtrl.callCount)
    }
}
