package com.lanvino.voip.ui.call

import android.Manifest
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.counterpath.sdk.pb.Conversation
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.controller.video.VideoData
import com.lanvino.common.sdkwrapper.CallManager
import com.lanvino.voip.ui.main.contacts.Ui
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
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowCameraCharacteristics

/**
 * Job 3, video: it is licence-gated and this build has no video licence (the licence server
 * refuses), so the gate must hold from the start even with a camera and video turned on; with video
 * bought (by the test alone) the user starts, toggles, turns and stops it in an audio call.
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

    @Test
    fun withVideoBoughtTheUserStartsVideoInAnAudioCallTogglesSendingSwapsTheCameraAndStopsIt() {
        val app = RuntimeEnvironment.getApplication()
        val cameras = shadowOf(app.getSystemService(CameraManager::class.java))
        listOf(CameraCharacteristics.LENS_FACING_FRONT, CameraCharacteristics.LENS_FACING_BACK).forEachIndexed { id, facing ->
            cameras.addCamera("$id", ShadowCameraCharacteristics.newCameraCharacteristics().also {
                shadowOf(it).set(CameraCharacteristics.LENS_FACING, facing) })
        }
        val kit = VideoCallKit("starter", "5550666")
        var farSees: Boolean? = null
        val farWatch = object : CallManager.ICallManagerObserver {
            override fun onNewCall(call: CallData) {}
            override fun onCallStateChanged(call: CallData, previous: CallData.ECallState) {}
            override fun onCallEnded(call: CallData, statistics: Conversation.ConversationStatistics?) {}
            override fun onRemoteVideoChanged(call: CallData, sending: Boolean) { farSees = sending }
        }
        kit.far.callManager.attachWeakObserver(farWatch)
        dial(kit.main.window.decorView, R.id.dialer_button_5, R.id.dialer_button_5, R.id.dialer_button_5, R.id.dialer_button_0,
            R.id.dialer_button_6, R.id.dialer_button_6, R.id.dialer_button_6)
        val screen = openCallScreen(kit.main)
        kit.far.callManager.answer(kit.far.callManager.calls.single().callId)
        GraphTestKit.waitFor("the audio call") { calls() == listOf("5550666:CONNECTED") }
        val callsApi = BriaGraph.phoneCtrl.callsApi
        assertFalse(callsApi.activeCall!!.isVideo)

        // "Add video" in the call screen's menu: the far side sees this side's video; nothing comes back.
        Ui.waitFor("Add video", screen) { tapMenuItem(screen, R.id.call_option_add_video) }
        GraphTestKit.waitFor("the far side seeing video") { farSees == true }
        assertTrue(callsApi.activeCall!!.isSendingVideo)
        assertFalse(callsApi.activeCall!!.isReceivingVideo)
        Ui.waitFor("the video page", screen) { screen.findViewById<ViewPager>(R.id.call_screen_view_pager).adapter!!.count == 2 }
        val video = BriaGraph.videoController.getVideoData(callsApi.activeCall!!.callId)!!

        // The video page's camera switch turns to the back camera and back.
        screen.findViewById<View>(R.id.call_screen_camera_front_back).performClick()
        assertEquals(VideoData.ECameraFacing.Back, video.cameraFacing)
        screen.findViewById<View>(R.id.call_screen_camera_front_back).performClick()
        assertEquals(VideoData.ECameraFacing.Front, video.cameraFacing)

        // The send-video toggle stops sending, and starts it again.
        screen.findViewById<View>(R.id.call_screen_send_video_toggle).performClick()
        GraphTestKit.waitFor("the far side seeing video stop") { farSees == false }
        assertFalse(callsApi.activeCall!!.isSendingVideo)
        screen.findViewById<View>(R.id.call_screen_send_video_toggle).performClick()
        GraphTestKit.waitFor("the far side seeing video again") { farSees == true }

        // "Stop video" in the menu ends it; the menu offers "Add video" again.
        assertTrue(tapMenuItem(screen, R.id.call_option_remove_video))
        GraphTestKit.waitFor("the far side seeing video stop") { farSees == false }
        assertFalse(callsApi.activeCall!!.isSendingVideo)
        assertTrue(callsApi.canStartVideo())
        screen.findViewById<View>(R.id.call_screen_hangup).performClick()
        settle()
        assertEquals(0, BriaGraph.phoneCtrl.callCount)
        kit.far.callManager.detachObserver(farWatch)
        kit.far.destroy()
    }
}
