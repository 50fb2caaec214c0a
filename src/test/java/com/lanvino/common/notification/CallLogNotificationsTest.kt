package com.lanvino.common.notification

import android.app.Activity
import android.os.SystemClock
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import org.robolectric.shadows.ShadowInstrumentation
import com.lanvino.common.controller.accounts.core.registration.channels.AbstractRegistrationChannel
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.Launcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Missed-call and call-reminder notifications, and what tapping them opens. */
@RunWith(RobolectricTestRunner::class)
class CallLogNotificationsTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun idle() = repeat(3) {
        AbstractRegistrationChannel.awaitQueued()
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(100)
    }

    /** A missed call as PhoneController logs it, into the repository the call code writes to. */
    private fun missedCallFrom(number: String) {
        BriaGraph.callLogRepo.put(CallLogEntity(number = number, callType = CallType.MISSED,
            provisioningUser = BriaGraph.settings.owner, unread = true)).blockingGet()
        idle()
    }

    private fun posted(): List<Notification> =
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    private fun title(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TITLE).toString()

    /** Taps the notification: the system pauses the running (singleTask) main activity, hands it the intent and resumes it. */
    private fun tap(main: Activity, n: Notification): List<String> {
        val instrumentation = ShadowInstrumentation.getInstrumentation()
        instrumentation.callActivityOnPause(main)
        instrumentation.callActivityOnNewIntent(main, shadowOf(n.contentIntent).savedIntent)
        instrumentation.callActivityOnResume(main)
        idle()
        return Launcher.visibleTexts(main)
    }

    /**
     * One flow (the graph lives once per test JVM): missed calls, then the reminder of a declined
     * call; tapping either notification opens the call log.
     */
    @Test
    fun missedCallAndReminderNotificationsOpenTheCallLog() {
        val main = Launcher.launch()
        BriaGraph.callLogRepo.markAllRead().blockingAwait()
        missedCallFrom("bob")
        val first = posted().single { title(it).startsWith("Missed call") }
        assertEquals("Missed call from bob", title(first))

        missedCallFrom("dave")
        val both = posted().single { title(it).contains("missed calls") }
        assertEquals("2 missed calls", title(both))

        val shown = tap(main, both)
        assertTrue(shown.toString(), shown.contains("bob") && shown.contains("dave") && shown.contains("Missed"))
        // "Remind me" on a declined call schedules the reminder as AbstractCallPresenter does.
        BriaGraph.callReminders.scheduleCallReminder("erin", "Call back erin")
        val alarm = shadowOf(BriaGraph.systemServices.alarmManager).nextScheduledAlarm!!
        assertTrue(alarm.triggerAtTime > SystemClock.elapsedRealtime() + 250_000)
        alarm.operation!!.send()
        idle()
        val reminder = posted().single { title(it) == "Call reminder" }
        assertEquals("Call back erin", reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertTrue(tap(main, reminder).contains("Missed"))
    }
}
