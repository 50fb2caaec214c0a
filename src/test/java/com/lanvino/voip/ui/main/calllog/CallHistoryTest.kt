package com.lanvino.voip.ui.main.calllog

import android.app.Activity
import android.os.Looper
import android.view.View
import java.time.Duration
import com.google.android.material.tabs.TabLayout
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.controller.accounts.core.registration.channels.AbstractRegistrationChannel
import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.Launcher
import com.lanvino.voip.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The History tab lists the logged calls, as a user reaches it from the start. */
@RunWith(RobolectricTestRunner::class)
class CallHistoryTest {

    private fun idle() = repeat(3) {
        AbstractRegistrationChannel.awaitQueued()
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(100)
    }

    private fun tab(activity: Activity, label: String): View {
        val all = ArrayList<View>()
        activity.window.decorView.findViewsWithText(all, label, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        return all.first()
    }

    /** An entry as PhoneController writes it when a call ends, into the repository the call code writes to. */
    private fun logged(number: String, type: CallType, date: Long) = BriaGraph.callLogRepo.put(CallLogEntity(number = number,
        callType = type, date = date, provisioningUser = BriaGraph.settings.owner, unread = type == CallType.MISSED)).blockingGet()

    @Test
    fun historyTabOpensOnUnreadMissedCallsAndShowsAllCallsGrouped() {
        val main = Launcher.launch()
        val now = System.currentTimeMillis()
        logged("grace", CallType.MISSED, now - 3_000)
        logged("grace", CallType.MISSED, now - 2_000)
        logged("henry", CallType.OUTGOING, now - 1_000)
        idle()

        tab(main, "History").performClick()
        idle()
        // unread missed calls open the list on the Missed filter
        val missed = Launcher.visibleTexts(main)
        assertTrue(missed.toString(), missed.contains("grace"))
        assertFalse(missed.toString(), missed.contains("henry"))

        main.findViewById<TabLayout>(R.id.calllog_list_screen_tabs).getTabAt(0)!!.select()
        idle()
        val all = Launcher.visibleTexts(main)
        assertTrue(all.toString(), all.contains("henry"))
        // the two calls in a row from grace make one group
        assertEquals(all.toString(), 1, all.count { it == "grace" })

        // tapping the group opens the details of its calls inline
        val name = ArrayList<View>().also { main.window.decorView.findViewsWithText(it, "grace", View.FIND_VIEWS_WITH_TEXT) }.first { it.isShown }
        generateSequence(name) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        idle()
        val open = Launcher.visibleTexts(main)
        assertTrue(open.toString(), open.contains(main.getString(R.string.comm_log_missed_call)))
    }
}
