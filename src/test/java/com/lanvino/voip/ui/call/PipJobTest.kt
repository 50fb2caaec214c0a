package com.lanvino.voip.ui.call

import android.content.pm.PackageManager
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.view.View
import com.lanvino.common.controller.contacts.local.DeviceContacts
import com.lanvino.common.controller.contacts.local.DeviceContacts.Companion.add
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.GraphTestKit
import com.lanvino.voip.R
import com.lanvino.voip.ui.call.CallScreenKit.settle
import com.lanvino.voip.ui.call.screens.CallPhoneCoordinatorScreen
import com.lanvino.voip.ui.call.screens.CallPipCoordinatorScreen
import com.lanvino.voip.ui.main.contacts.Ui
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Picture-in-picture: a video call placed from a contact, answered with video by the far
 * phone, goes picture-in-picture when the user leaves the app (video is bought by this test alone).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class PipJobTest {

    @After
    fun endCalls() = CallScreenKit.endCalls()

    @Test
    fun aVideoCallAnsweredWithVideoGoesPictureInPictureWhenTheUserLeaves() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        DeviceContacts.install().add("Fay", "Faraway", Phone.TYPE_MOBILE to "5550444")
        val (far, main) = VideoCallKit("pipper", "5550444").let { it.far to it.main }

        Ui.described(main, "Contacts").performClick()
        Ui.waitFor("the contact", main) { "Fay Faraway" in Ui.texts(main) || ("Grant" in Ui.texts(main) && Ui.tap(main, "Grant") && false) }
        Ui.tap(main, "Fay Faraway")
        Ui.waitFor("the number", main) { "5550444" in Ui.texts(main) }
        Ui.tap(main, "5550444")
        Ui.tap(main, "Video call 5550444")
        val call = Robolectric.buildActivity(CallActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        settle()
        val screen = call.get()

        // Still ringing: no far video, so leaving keeps the call screen as it is.
        call.userLeaving()
        assertFalse(screen.isInPictureInPictureMode)
        far.callManager.answer(far.callManager.calls.single().callId, withVideo = true)
        GraphTestKit.waitFor("the far video") { BriaGraph.phoneCtrl.callsApi.activeCall?.isReceivingVideo == true }

        call.userLeaving()
        assertTrue(screen.isInPictureInPictureMode)
        // The platform tells the activity; Robolectric does not, so the test does.
        screen.onPictureInPictureModeChanged(true, screen.resources.configuration)
        settle()
        assertTrue(screen.newScreenManager.coordinator is CallPipCoordinatorScreen<*>)
        assertNotNull(screen.findViewById(R.id.pip_call_screen_share_container))

        // Back to full screen: the call screen with its controls; hanging up there ends the call.
        screen.onPictureInPictureModeChanged(false, screen.resources.configuration)
        settle()
        assertTrue(screen.newScreenManager.coordinator is CallPhoneCoordinatorScreen<*>)
        screen.findViewById<View>(R.id.call_screen_hangup).performClick()
        settle()
        assertEquals(0, BriaGraph.phoneCtrl.callCount)
        assertTrue(far.callManager.calls.isEmpty())
        assertTrue(screen.isFinishing)
        far.destroy()
    }
}
