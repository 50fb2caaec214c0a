package com.lanvino.voip.ui.call

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.PopupMenu
import com.lanvino.common.controller.accounts.core.registration.channels.AbstractRegistrationChannel
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R
import com.lanvino.voip.ui.call.helpers.ECallScreenList
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import kotlin.math.min

/** What a user does on the call screens, for the job tests of this package and the dialer's. */
object CallScreenKit {

    fun settle() = repeat(3) {
        AbstractRegistrationChannel.awaitQueued()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Ends the calls a failed test left behind (the stand-in's stack outlives each test's graph). */
    fun endCalls() {
        BriaGraph.phoneCtrl.callListCopy.forEach { BriaGraph.phoneCtrl.callsApi.hangup(it.callId) }
        settle()
    }

    /** The states of the app's calls, oldest first ("551:CONNECTED"). */
    fun calls(): List<String> = BriaGraph.phoneCtrl.callListCopy.map { "${it.remoteUser}:${it.state}" }

    /** Brings up the call screen that the app asked for (after a call was placed or rang in). */
    fun openCallScreen(from: Activity): Activity {
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: shadowOf(from).nextStartedActivity
        val screen = Robolectric.buildActivity(CallActivity::class.java, started).setup().get()
        settle()
        return screen
    }

    /** Taps the keys, then the call button, on the dialer [root] (the main screen or a dialer dialog). */
    fun dial(root: View, vararg keys: Int) {
        keys.forEach { root.findViewById<View>(it).performClick() }
        root.findViewById<View>(R.id.dialer_button_dial).performClick()
        settle()
    }

    /** The window of the dialog the call screen opened last (the dialer for add call, transfer, DTMF). */
    fun dialogRoot(): View = ShadowDialog.getLatestDialog()!!.window!!.decorView

    /** Opens the call screen's "more" menu and taps the item [itemId]; false if the menu does not offer it. */
    fun tapMenuItem(screen: Activity, itemId: Int): Boolean {
        screen.findViewById<View>(R.id.menu_button).performClick()
        settle()
        val callPage = (screen as AbstractActivity).newScreenManager.getScreen<Nothing>(ECallScreenList.CALL)
        val popup = AbstractScreen::class.java.getDeclaredField("mPopupMenu").apply { isAccessible = true }.get(callPage) as PopupMenu
        val item = popup.menu.findItem(itemId)
        if (item == null) {
            popup.dismiss()
            return false
        }
        (popup.menu as MenuBuilder).performItemAction(item, 0)
        settle()
        return true
    }

    /**
     * Drags the answer panel's handle onto a target as a finger does: -1 decline (left), 0 answer
     * (up), 1 decline with a message (right).
     */
    fun swipe(panel: View, target: Int) {
        // The panel became visible after the last layout pass: lay the window out as a frame would.
        val root = panel.rootView
        root.measure(View.MeasureSpec.makeMeasureSpec(root.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(root.height, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, root.width, root.height)
        val x = panel.width / 2f
        val y = panel.height * 0.6f
        val distance = min(panel.width / 2f, y) - min(panel.width, panel.height) / 10f * 1.5f
        val toX = x + target * distance
        val toY = if (target == 0) y - distance else y
        val t = SystemClock.uptimeMillis()
        for ((action, px, py) in listOf(Triple(MotionEvent.ACTION_DOWN, x, y), Triple(MotionEvent.ACTION_MOVE, toX, toY),
                Triple(MotionEvent.ACTION_UP, toX, toY))) {
            panel.dispatchTouchEvent(MotionEvent.obtain(t, t, action, px, py, 0))
        }
    }
}
