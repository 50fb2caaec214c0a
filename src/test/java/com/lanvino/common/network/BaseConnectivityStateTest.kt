/*
 * Exercises BaseConnectivityState's timers through a subclass that counts onTimeout calls. A 20 ms
 * timer started while the state is entered times out once, and onExit before then keeps it from
 * firing at all.
 */
package com.lanvino.common.network

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BaseConnectivityStateTest {

    /** Like NetworkModule's transition state: a grace timer whose timeout counts as a disconnect. */
    private class Transition : BaseConnectivityState() {
        var timeouts = 0
        fun startGrace() = CreateTimer("grace", 20)
        override fun onTimeout() {
            timeouts++
        }
    }

    private fun waitForTimers() {
        // Sleeping ten times the 20 ms delay and then idling the main looper lets any timeout
        // delivered through that looper run; without the idle both tests would read 0.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun graceTimerTimesOutOnTheMainThreadWhileTheStateIsCurrent() {
        val state = Transition()
        state.onEnter(false)
        state.startGrace()
        waitForTimers()
        assertEquals(1, state.timeouts)
    }

    @Test
    fun leavingTheStateCancelsItsTimers() {
        val state = Transition()
        state.onEnter(false)
        state.startGrace()
        state.onExit()
        waitForTimers()
        assertEquals(0, state.timeouts)
    }
}
