/*
 * Drives the launched app against a second SipStackManager that plays the callers. Two unanswered
 * calls from bob must raise "Missed call from bob", then "2 missed calls", whose tap opens the
 * call log and clears it. With Do Not Disturb set, erin's call must be notified on
 * NotificationInCall's channel; a swipe declines it, the reminder prompt is accepted, and firing
 * the scheduled alarm raises a reminder whose tap shows erin. The helpers share the notification
 * manager's shadow: titled finds one notification by title, tap replays the system delivering its
 * intent, and settle pumps the app's threads between steps.
 */
package com.lanvino.common.notification

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.counterpath.sdk.pb.Account
import com.lanvino.common.controller.presence.EPresenceStatus
import com.lanvino.common.controller.presence.OwnPresence
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.GraphTestKit
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.sdkwrapper.SipStackManager
import com.lanvino.voip.Launcher
import com.lanvino.voip.R
import com.lanvino.voip.ui.call.CallActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowInstrumentation
import kotlin.math.min

/** From the start: a call missed, and a call declined with "remind me", notify; tapping opens the call log. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class CallNotificationsJobTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    /**
     * The condition holds at once, so this is one pass of waitFor's pumping of the registration
     * thread, the IM thread and the main looper.
     */
    private fun settle() = GraphTestKit.waitFor("the looper") { true }

    /**
     * singleOrNull gives null both when nothing matches and when more than one notification
     * matches, so a wait for a non-null result also catches duplicates.
     */
    private fun titled(prefix: String): Notification? =
        manager.allNotifications.singleOrNull { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString().startsWith(prefix) }

    /** Taps the notification: the system hands its intent to the running (singleTask) main activity. */
    private fun tap(main: Activity, n: Notification): List<String> {
        val pending: PendingIntent = n.contentIntent
        // The test fails unless the content intent was built immutable.
        assertTrue(pending.isImmutable)
        val instrumentation = ShadowInstrumentation.getInstrumentation()
        // Pause, new intent, resume is what an already running singleTask activity goes through on
        // a tap; the shadow's saved intent is the one the PendingIntent would deliver.
        instrumentation.callActivityOnPause(main)
        instrumentation.callActivityOnNewIntent(main, shadowOf(pending).savedIntent)
        instrumentation.callActivityOnResume(main)
        settle()
        return Launcher.visibleTexts(main)
    }

    /** Drags the answer panel's handle left onto its decline target, as a finger does. */
    private fun swipeToDecline(panel: View) {
        // Measuring and laying out the whole window at its own size gives the panel real width and
        // height before the touch points are worked out from them.
        val root = panel.rootView
        root.measure(View.MeasureSpec.makeMeasureSpec(root.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(root.height, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, root.width, root.height)
        val x = panel.width / 2f
        val y = panel.height * 0.6f
        val radius = min(panel.width, panel.height) / 10f
        // For a 360 by 400 panel: x = 180, y = 240, radius = 36, so leftX = 180 − (min(180, 240) −
        // 54) = 54, well left of the centre.
        val leftX = x - (min(panel.width / 2f, y) - radius * 1.5f)
        // All three events share one down time, so down at the centre, move left, and up at the
        // same point read as a single drag.
        val t = SystemClock.uptimeMillis()
        for ((action, px) in listOf(MotionEvent.ACTION_DOWN to x, MotionEvent.ACTION_MOVE to leftX, MotionEvent.ACTION_UP to leftX)) {
            panel.dispatchTouchEvent(MotionEvent.obtain(t, t, action, px, y, 0))
        }
    }

    @Test
    fun missedAndRemindMeCallsNotifyAndOpenTheCallLog() {
        // Both permissions are granted before launch so the app starts with them.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE)
        val main = Launcher.launch()
        // With call reminders on, declining erin's call later brings up the reminder prompt.
        BriaGraph.settings.set(ESetting.CallReminderEnabled, true)
        val domain = GraphTestKit.freshDomain()
        GraphTestKit.account(EAccountType.Sip, "notifyjob", domain)
        // The far end's accounts share the app account's fresh domain, one per caller, each
        // enabled as it is made.
        val far = SipStackManager(app)
        val callers = listOf("bob", "erin").associateWith {
            far.createSipAccount("$it-acc", Account.AccountSettings().apply { username = it; this.domain = domain }).apply { enable() }
        }
        settle()

        // bob rings and gives up, twice
        fun missedCallFromBob() {
            // The call is ended after one settle, before anything answers it, which makes it a
            // missed call.
            val missed = far.callManager.placeCall(callers.getValue("bob"), "sip:notifyjob@$domain")!!
            settle()
            far.callManager.end(missed.callId)
            settle()
            // Drops whatever the ringing call started, so the later nextStartedActivity lookup
            // finds the activity started for erin's call.
            shadowOf(app).clearNextStartedActivities()
        }
        missedCallFromBob()
        GraphTestKit.waitFor("the missed-call notification") { titled("Missed call") != null }
        assertEquals("Missed call from bob", titled("Missed call")!!.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        missedCallFromBob()
        // The second missed call changes the title to the count, so the wait is on the new title
        // rather than the old one.
        GraphTestKit.waitFor("the missed-calls notification") { titled("2 missed calls") != null }
        val log = tap(main, titled("2 missed calls")!!)
        assertTrue(log.toString(), log.contains("bob") && log.contains("Missed"))
        // opened from the notification, the missed calls count as read and it goes
        GraphTestKit.waitFor("the missed calls read") { titled("2 missed calls") == null }

        // in Do Not Disturb a ringing call is notified on the quiet in-call channel
        BriaGraph.ownPresenceManager.updateAndSavePresence(OwnPresence(EPresenceStatus.DoNotDisturb, ""))

        // erin rings; the call screen's decline asks about a reminder, and "yes" schedules it
        val ringing = far.callManager.placeCall(callers.getValue("erin"), "sip:notifyjob@$domain")!!
        settle()
        // single also fails if more than one notification carries the incoming-audio-call text.
        assertEquals(NotificationInCall.CHANNEL_ID, manager.allNotifications.single {
            it.extras.getCharSequence(Notification.EXTRA_TEXT) == app.getString(R.string.tIncomingAudioCall) }.channelId)
        // The call screen may be started from the application or from the main activity, so both
        // shadows are asked, in that order.
        val started = shadowOf(app).nextStartedActivity ?: shadowOf(main).nextStartedActivity
        // setup takes the activity built from that intent up to resumed, so the incoming call is
        // on screen before the swipe.
        val screen = Robolectric.buildActivity(CallActivity::class.java, started).setup().get()
        settle()
        swipeToDecline(screen.findViewById(R.id.call_screen_answer_view))
        settle()
        // The cast fails if the latest dialog is not an AppCompat AlertDialog.
        val prompt = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertEquals(screen.getString(R.string.tCallReminderPrompt), prompt.findViewById<TextView>(android.R.id.message)!!.text.toString())
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        // Accepting the prompt must leave the far end's call in ENDED state.
        assertEquals(CallData.ECallState.ENDED, ringing.state)

        val alarm = shadowOf(BriaGraph.systemServices.alarmManager).nextScheduledAlarm!!
        // The reminder must be due more than 250 s from now.
        assertTrue(alarm.triggerAtTime > SystemClock.elapsedRealtime() + 250_000)
        // Sending the alarm's PendingIntent delivers it now rather than at its due time.
        alarm.operation!!.send()
        settle()
        GraphTestKit.waitFor("the reminder") { titled("Call reminder") != null }
        val reminder = titled("Call reminder")!!
        assertTrue(reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("erin"))
        // The returned texts are not checked here, because the reminder appears as a dialog, which
        // is checked next.
        tap(main, reminder)
        // the call log shows the reminder
        val shown = ShadowDialog.getLatestDialog()
        assertTrue(shown.isShowing)
        assertTrue(shown.findViewById<TextView>(android.R.id.message).text.toString().contains("erin"))
        far.destroy()
    }
}
