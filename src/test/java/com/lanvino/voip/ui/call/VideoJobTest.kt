/*
 * Robolectric tests of the call screen's video controls and the licence gate in front of them.
 * Each test starts the app with a SIP account on a fresh domain, makes or receives a call (through
 * VideoCallKit when a far phone is needed), drives the screen with CallScreenKit helpers and the
 * controllers on BriaGraph, then hangs up and expects a call count of zero. What crossed the wire
 * is confirmed by polling the far phone's farSees with GraphTestKit.waitFor, and settle runs
 * pending work between steps. After each test, endCalls clears whatever calls the test left.
 */
package com.lanvino.voip.ui.call

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.view.View
import com.counterpath.sdk.android.VideoCaptureAndroid
import androidx.viewpager.widget.ViewPager
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.controller.phone.callsapi.CallInfo
import com.lanvino.common.controller.video.VideoData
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
 * Video: it is licence-gated and this build has no video licence (the licence server
 * refuses), so the gate must hold from the start even with a camera and video turned on; with video
 * bought (by the test alone) the user starts, toggles, turns and stops it in an audio call.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class VideoJobTest {

    /**
     * Runs after a failed assertion too, so a call that a test left up does not carry into the
     * next one.
     */
    @After
    fun endCalls() = CallScreenKit.endCalls()

    @Test
    fun withoutAVideoLicenceACallOffersNoVideoAndNothingStartsIt() {
        val app = RuntimeEnvironment.getApplication()
        // The camera permission and feature are granted here, so the missing licence is the only
        // thing standing between this call and video.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CAMERA)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        val main = Launcher.launch()
        val account = GraphTestKit.account(EAccountType.Sip, "watcher", GraphTestKit.freshDomain())
        // The account asks for video through its setting, which the gate must still override.
        BriaGraph.accounts.updateAccount(account, account.data.transaction.set(EAccountSetting.VideoEnabled, true))
        settle()
        // Dials 551, the number that the calls() check below expects.
        dial(main.window.decorView, R.id.dialer_button_5, R.id.dialer_button_5, R.id.dialer_button_1)
        val screen = openCallScreen(main)

        // What the user sees: the call page alone (no video page to swipe to), no "Add video".
        assertEquals(1, screen.findViewById<ViewPager>(R.id.call_screen_view_pager).adapter!!.count)
        // tapMenuItem returns false when the item can't be tapped, here because "Add video" is not
        // offered.
        assertFalse(tapMenuItem(screen, R.id.call_option_add_video))
        // The calls API behind those controls refuses too: no video, sent or swapped.
        val callsApi = BriaGraph.phoneCtrl.callsApi
        // Only startVideo reports refusal through a return value; for startCapture and swapCamera
        // the refusal shows only in the call still being audio after settle.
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
        // Zero calls left means the single hangup ended the one call.
        assertEquals(0, BriaGraph.phoneCtrl.callCount)
    }

    @Test
    fun withVideoBoughtTheUserStartsVideoInAnAudioCallTogglesSendingSwapsTheCameraAndStopsIt() {
        val app = RuntimeEnvironment.getApplication()
        // Two cameras get ids "0" (front) and "1" (back) from their list index; the swap check
        // below needs a back camera to turn to.
        val cameras = shadowOf(app.getSystemService(CameraManager::class.java))
        listOf(CameraCharacteristics.LENS_FACING_FRONT, CameraCharacteristics.LENS_FACING_BACK).forEachIndexed { id, facing ->
            cameras.addCamera("$id", ShadowCameraCharacteristics.newCameraCharacteristics().also {
                shadowOf(it).set(CameraCharacteristics.LENS_FACING, facing) })
        }
        val kit = VideoCallKit("starter", "5550666")
        // Dials 5550666, the far phone's number given to the kit below.
        dial(kit.main.window.decorView, R.id.dialer_button_5, R.id.dialer_button_5, R.id.dialer_button_5, R.id.dialer_button_0,
            R.id.dialer_button_6, R.id.dialer_button_6, R.id.dialer_button_6)
        val screen = openCallScreen(kit.main)
        // Answered with no video argument, so the call starts as audio.
        kit.far.callManager.answer(kit.far.callManager.calls.single().callId)
        GraphTestKit.waitFor("the audio call") { calls() == listOf("5550666:CONNECTED") }
        val callsApi = BriaGraph.phoneCtrl.callsApi
        assertFalse(callsApi.activeCall!!.isVideo)

        // "Add video" in the call screen's menu: the far side sees this side's video; nothing comes back.
        Ui.waitFor("Add video", screen) { tapMenuItem(screen, R.id.call_option_add_video) }
        // farSees turns true once the far stack reports this side's video; the far phone sends
        // none, so isReceivingVideo stays false.
        GraphTestKit.waitFor("the far side seeing video") { kit.farSees == true }
        assertTrue(callsApi.activeCall!!.isSendingVideo)
        assertFalse(callsApi.activeCall!!.isReceivingVideo)
        // Polled because the video page is added to the pager after video starts, taking its count
        // from 1 to 2.
        Ui.waitFor("the video page", screen) { screen.findViewById<ViewPager>(R.id.call_screen_view_pager).adapter!!.count == 2 }
        // The VideoData for the active call holds the camera facing that the switch changes.
        val video = BriaGraph.videoController.getVideoData(callsApi.activeCall!!.callId)!!

        // The video page's camera switch turns to the back camera and back.
        screen.findViewById<View>(R.id.call_screen_camera_front_back).performClick()
        // Starting from the front camera, one tap gives Back and a second tap returns to Front.
        assertEquals(VideoData.ECameraFacing.Back, video.cameraFacing)
        screen.findViewById<View>(R.id.call_screen_camera_front_back).performClick()
        assertEquals(VideoData.ECameraFacing.Front, video.cameraFacing)

        // The send-video toggle stops sending, and starts it again.
        screen.findViewById<View>(R.id.call_screen_send_video_toggle).performClick()
        // The toggle only stops sending: the call stays up and the next tap resumes, turning
        // farSees back to true.
        GraphTestKit.waitFor("the far side seeing video stop") { kit.farSees == false }
        assertFalse(callsApi.activeCall!!.isSendingVideo)
        screen.findViewById<View>(R.id.call_screen_send_video_toggle).performClick()
        GraphTestKit.waitFor("the far side seeing video again") { kit.farSees == true }

        // "Stop video" in the menu ends it; the menu offers "Add video" again.
        assertTrue(tapMenuItem(screen, R.id.call_option_remove_video))
        GraphTestKit.waitFor("the far side seeing video stop") { kit.farSees == false }
        assertFalse(callsApi.activeCall!!.isSendingVideo)
        // With video stopped, the API allows starting it again, matching the menu offering "Add
        // video".
        assertTrue(callsApi.canStartVideo())
        screen.findViewById<View>(R.id.call_screen_hangup).performClick()
        settle()
        assertEquals(0, BriaGraph.phoneCtrl.callCount)
        // The far stack belongs to the test and is not cleaned up by endCalls.
        kit.far.destroy()
    }

    @Test
    fun withVideoBoughtACallOfferingVideoRingsAsVideoAndIsAnsweredWithVideo() {
        val kit = VideoCallKit("viewer", "5550777")
        // The far phone calls this side's SIP user on the shared domain, offering video.
        kit.far.callManager.placeCall(kit.farAccount, "sip:viewer@${kit.domain}", "Viewer", CallData.ECallType.Video)
        settle()
        val screen = openCallScreen(kit.main)
        // The tVideoNumber text marks the ringing call as a video call.
        Ui.waitFor("a ringing video call", screen) { screen.getString(R.string.tVideoNumber) in Ui.texts(screen) }
        // Answers through the answer control's swipe; the call then carries video both ways only
        // because video was bought.
        CallScreenKit.swipe(screen.findViewById(R.id.call_screen_answer_view), 0)
        GraphTestKit.waitFor("video both ways") {
            BriaGraph.phoneCtrl.callsApi.activeCall?.run { isSendingVideo && isReceivingVideo } == true && kit.farSees == true
        }
        // The screen going off reaches the SDK: its camera sends no frames until the screen is on again.
        screen.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        settle()
        assertFalse(VideoCaptureAndroid.isSendingFrames())
        screen.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        settle()
        assertTrue(VideoCaptureAndroid.isSendingFrames())
        screen.findViewById<View>(R.id.call_screen_hangup).performClick()
        settle()
        assertEquals(0, BriaGraph.phoneCtrl.callCount)
        kit.far.destroy()
    }

    @Test
    fun withoutAVideoLicenceACallOfferingVideoRingsAndIsAnsweredAsAudio() {
        // Same setup with no video purchase, so the gate is closed.
        val kit = VideoCallKit("plain", "5550888", buyVideo = false)
        kit.far.callManager.placeCall(kit.farAccount, "sip:plain@${kit.domain}", "Plain", CallData.ECallType.Video)
        settle()
        val screen = openCallScreen(kit.main)
        // Although the far phone offers video, the ringing screen shows the audio-call text.
        Ui.waitFor("a ringing audio call", screen) { screen.getString(R.string.tIncomingAudioCall) in Ui.texts(screen) }
        val notified = shadowOf(screen.getSystemService(NotificationManager::class.java)).allNotifications
        // The incoming-call notification carries the same audio text.
        assertTrue(notified.any { it.extras.getCharSequence(Notification.EXTRA_TEXT) == screen.getString(R.string.tIncomingAudioCall) })
        CallScreenKit.swipe(screen.findViewById(R.id.call_screen_answer_view), 0)
        GraphTestKit.waitFor("the answered call") { BriaGraph.phoneCtrl.callsApi.activeCall?.state == CallInfo.ECallState.ACTIVE }
        assertFalse(BriaGraph.phoneCtrl.callsApi.activeCall!!.isVideo)
        // Null rather than false: the far stack never reported any remote-video change during the
        // call.
        assertEquals(null, kit.farSees)
        screen.findViewById<View>(R.id.call_screen_hangup).performClick()
        settle()
        assertEquals(0, BriaGraph.phoneCtrl.callCount)
        kit.far.destroy()
    }
}
