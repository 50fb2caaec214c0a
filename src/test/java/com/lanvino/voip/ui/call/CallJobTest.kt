/*
 * A Robolectric test of an incoming call from ringing to hang-up. A second SipStackManager acts as
 * caller Bob and places a call to the app's SIP account on a fresh domain. The test then opens the
 * CallActivity the app requested, swipes the answer panel up and taps hang-up. Bob's call state is
 * checked after each step: RINGING, CONNECTED, ENDED. settle() runs between the steps so queued
 * registration work and main-looper tasks finish first.
 */
package com.lanvino.voip.ui.call

import android.Manifest
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.counterpath.sdk.pb.Account
import com.lanvino.common.controller.accounts.core.registration.channels.AbstractRegistrationChannel
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.GraphTestKit
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.sdkwrapper.SipStackManager
import com.lanvino.voip.Launcher
import com.lanvino.voip.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import kotlin.math.min

/** A call rings on the call screen, is answered with the answer panel and hung up. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class CallJobTest {

    /**
     * Three passes, each waiting for queued registration work and then running the main looper's
     * pending tasks, since one pass may queue work for the next.
     */
    private fun settle() = repeat(3) {
        AbstractRegistrationChannel.awaitQueued()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Drags the answer panel's handle up onto its answer target, as a finger does. */
    private fun swipeToAnswer(panel: View) {
        // The panel became visible after the last layout pass: lay the window out as a frame would.
        val root = panel.rootView
        // Measures the whole window at its current size and lays it out, so the panel's width and
        // height are real before they set the touch points.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(root.height, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, root.width, root.height)
        val x = panel.width / 2f
        val y = panel.height * 0.6f
        // For a 360x400 panel: x=180, y=240, radius=36, and upY = 240 - (min(180, 240) - 54) =
        // 114, so the finger moves up by 126 px.
        val radius = min(panel.width, panel.height) / 10f
        val upY = y - (min(panel.width / 2f, y) - radius * 1.5f)
        val t = SystemClock.uptimeMillis()
        // All three events share one timestamp and one x: DOWN at y, then MOVE and UP at upY, a
        // purely vertical drag.
        for ((action, py) in listOf(MotionEvent.ACTION_DOWN to y, MotionEvent.ACTION_MOVE to upY, MotionEvent.ACTION_UP to upY)) {
            panel.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, py, 0))
        }
    }

    @Test
    fun aRingingCallIsAnsweredOnTheCallScreenAndHungUp() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE)
        val main = Launcher.launch()
        val domain = GraphTestKit.freshDomain()
        GraphTestKit.account(EAccountType.Sip, "calleejob", domain)
        // Bob is another phone on the SDK stand-in's server.
        val bobPhone = SipStackManager(app)
        // Bob's account is user callerjob on the same domain as the app's account, so both
        // register with the same server.
        val bob = bobPhone.createSipAccount("caller-acc", Account.AccountSettings().apply { username = "callerjob"; this.domain = domain })
        bob.enable()
        settle()
        // The !! makes the test fail at once if placeCall returns null.
        val bobCall = bobPhone.callManager.placeCall(bob, "sip:calleejob@$domain", "Callee")!!
        settle()
        assertEquals(CallData.ECallState.RINGING, bobCall.state)

        // The app's request to show the call screen is recorded either on the application or on
        // the main activity, depending on which context started it.
        val started = shadowOf(app).nextStartedActivity ?: shadowOf(main).nextStartedActivity
        // Robolectric only records the start intent; buildActivity(...).setup() creates the
        // activity with it and drives it through create, start and resume.
        val screen = Robolectric.buildActivity(CallActivity::class.java, started).setup().get()
        settle()
        val panel = screen.findViewById<View>(R.id.call_screen_answer_view)
        assertTrue(panel.isShown)
        swipeToAnswer(panel)
        settle()
        assertEquals(CallData.ECallState.CONNECTED, bobCall.state)

        screen.findViewById<View>(R.id.call_screen_hangup).performClick()
        settle()
        assertEquals(CallData.ECallState.ENDED, bobCall.state)
        // After hang-up the app's controller keeps no call. Bob's stack was made by this test, so
        // the test destroys it.
        assertEquals(0, BriaGraph.phoneCtrl.callCount)
        bobPhone.destroy()
    }
}
