package com.lanvino.voip.ui.call

import android.Manifest
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.GraphTestKit
import com.lanvino.voip.Launcher
import com.lanvino.voip.R
import com.lanvino.voip.ui.call.CallScreenKit.calls
import com.lanvino.voip.ui.call.CallScreenKit.dial
import com.lanvino.voip.ui.call.CallScreenKit.settle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * Call heads: with heads turned on and the overlay permission granted, a call that leaves
 * its screen floats as a head; a tap opens the call screen again, a drag onto the target hangs up.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class CallHeadJobTest {

    private val app get() = RuntimeEnvironment.getApplication()

    private fun overlays(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views

    private fun touch(view: View, vararg moves: Pair<Int, Float>) {
        val t = SystemClock.uptimeMillis()
        moves.forEach { (action, at) -> view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, at, at, 0)) }
    }

    @After
    fun endCalls() = CallScreenKit.endCalls()

    @Test
    fun aCallAwayFromItsScreenFloatsAsAHeadThatOpensTheScreenOrHangsUp() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE)
        // The user lets the app draw over others and turns call heads on, in the system's and the app's settings.
        ShadowSettings.setCanDrawOverlays(true)
        BriaGraph.settings.set(ESetting.UseCallHeads, true)
        val main = Launcher.launch()
        GraphTestKit.account(EAccountType.Sip, "floater", GraphTestKit.freshDomain())
        settle()
        dial(main.window.decorView, R.id.dialer_button_5, R.id.dialer_button_5, R.id.dialer_button_1)
        val started = shadowOf(app).nextStartedActivity ?: shadowOf(main).nextStartedActivity
        val callScreen = Robolectric.buildActivity(CallActivity::class.java, started).setup()
        settle()
        val callId = BriaGraph.phoneCtrl.callListCopy.single().callId
        val head = overlays().single { it.id == callId }
        // The head waits hidden while the call screen is up, and floats once the user leaves it.
        assertEquals(View.GONE, head.visibility)
        callScreen.pause().stop()
        settle()
        assertEquals(View.VISIBLE, head.visibility)

        touch(head, MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_UP to 10f)
        settle()
        val reopened = shadowOf(app).nextStartedActivity
        assertEquals(CallActivity::class.java.name, reopened.component!!.className)
        assertEquals(listOf("551:CONNECTED"), calls())

        // Drag: the hang-up target comes up (where its window is: Robolectric does not place
        // overlay windows by gravity); dropping the head on it ends the call.
        touch(head, MotionEvent.ACTION_DOWN to 300f, MotionEvent.ACTION_MOVE to 500f)
        settle()
        val target = overlays().single { it.findViewById<View>(R.id.call_head_hangup_icon) != null }
            .findViewById<View>(R.id.call_head_hangup_icon)
        val at = IntArray(2).also { target.getLocationOnScreen(it) }
        val t = SystemClock.uptimeMillis()
        val x = at[0] + target.width / 2f
        val y = at[1] + target.height / 2f
        for (action in listOf(MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP)) {
            head.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
        }
        settle()
        assertEquals(null, shadowOf(app).nextStartedActivity)
        assertEquals(0, BriaGraph.phoneCtrl.callCount)
        assertTrue(overlays().none { it.id == callId })
    }
}
