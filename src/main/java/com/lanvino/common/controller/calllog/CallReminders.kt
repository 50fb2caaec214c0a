/*
 * Schedules a delayed reminder broadcast after a call and passes it on to observers.
 * scheduleCallReminder stamps the current date and time and places the name, content, request code
 * and package in an intent. It then sets a wakeup alarm that fires CallReminderDelay seconds
 * later. The receiver registered at construction checks the package, notifies every observer and
 * drops the request code. shutdown cancels outstanding alarms and then unregisters the receiver.
 */
package com.lanvino.common.controller.calllog

import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.SystemClock
import com.lanvino.common.R
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.modules.android.SystemServices
import com.lanvino.common.util.INotificationAction
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.Log
import com.lanvino.common.util.Preconditions
import com.lanvino.common.util.SyncObservableDelegate
import org.threeten.bp.Duration
import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashSet

class CallReminders(
    private val mApplication: Application,
    private val settings: ISettingsReader<ESetting>,
    private val systemServices: SystemServices
) {
    interface IObserver {
        fun onCallReminder(name: String, date: String, content: String)
    }

    private val mObservers = SyncObservableDelegate<IObserver>()
    /**
     * Request codes of alarms not yet delivered. They are added when scheduled, removed when
     * received and cleared on shutdown. Duplicate codes are stored once.
     */
    private val mCallReminderAlarmIds: MutableSet<Int> = HashSet()
    private val mCallReminderAlarmReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The filter registered in init admits only ACTION_CALL_REMINDER, so any other action
            // fails this check.
            Preconditions.checkArgument(ACTION_CALL_REMINDER == intent.action, "Invalid call reminder action")
            Log.d(TAG, "Call reminder alarm goes off! Intent = $intent")
            if (intent.extras != null) {
                val stringUnknown = mApplication.getString(R.string.pr_status_unknown)
                val stringUndetermined =
                    mApplication.getString(R.string.pr_status_undetermined)
                val eventPackageName = intent.extras!!
                    .getString(KEY_CALL_REMINDER_PACKAGE_NAME, stringUnknown)
                val applicationPackageName: String = mApplication.packageName
                // An intent carrying another package, or no package extra, which defaults to the
                // unknown-status text, is ignored. Observers are not notified and the request code
                // is not removed.
                if (eventPackageName != applicationPackageName) {
                    return
                }
                // Missing extras fall back to the unknown or undetermined status text instead of
                // null.
                val displayName = intent.extras!!.getString(KEY_CALL_REMINDER_NAME, stringUnknown)
                val callingDateTimeString =
                    intent.extras!!.getString(KEY_CALL_REMINDER_DATE, stringUnknown)
                val reminderText = intent.extras!!
                    .getString(KEY_CALL_REMINDER_CONTENT, stringUndetermined)
                fireOnCallReminder(displayName, callingDateTimeString, reminderText)
                val requestCode = intent.extras!!.getInt(KEY_CALL_REMINDER_ID, 0)
                Log.d(
                    TAG, "Sent notification request for:"
                            + " Name = " + displayName
                            + ", Date = " + callingDateTimeString
                            + ", Content = " + reminderText
                            + ", ID = " + requestCode
                            + ", request code = " + requestCode
                )
                mCallReminderAlarmIds.remove(requestCode)
            }
        }
    }

    /**
     * On Android 13 and later, the receiver is registered as not exported, so only broadcasts from
     * this app can reach it. Older versions register it without that flag.
     */
    private fun init() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mApplication.registerReceiver(
                mCallReminderAlarmReceiver,
                IntentFilter(ACTION_CALL_REMINDER),
                Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            mApplication.registerReceiver(mCallReminderAlarmReceiver, IntentFilter(ACTION_CALL_REMINDER))
        }
    }

    /**
     * The setting is read on every access, so a change applies to the next scheduled reminder. A
     * value of 30 gives 30,000 ms.
     */
    private val callReminderDelay: Duration
        get() = Duration.ofSeconds(settings.getInt(ESetting.CallReminderDelay).toLong())

    fun scheduleCallReminder(displayName: String, textContent: String) {
        val calendar = Calendar.getInstance()
        val timeZone = calendar.timeZone
        val dateFormat = DateFormat.getDateTimeInstance()
        dateFormat.timeZone = timeZone
        val callingDateTimeString = dateFormat.format(Date())
        Log.d(
            TAG, "Scheduling..."
                    + " Name = " + displayName + ", Date = " + callingDateTimeString
                    + ", Content = " + textContent + ", Delay = " + callReminderDelay
        )

        // Request code taken from the current time so that each scheduled pending intent is distinct
        val requestCode = (System.currentTimeMillis() % (1024 - 1)).toInt()
        val i = Intent(ACTION_CALL_REMINDER)
        i.setPackage(mApplication.packageName)
        i.putExtra(KEY_CALL_REMINDER_NAME, displayName)
        i.putExtra(KEY_CALL_REMINDER_DATE, callingDateTimeString)
        i.putExtra(KEY_CALL_REMINDER_CONTENT, textContent)
        i.putExtra(KEY_CALL_REMINDER_ID, requestCode)
        i.putExtra(
            KEY_CALL_REMINDER_PACKAGE_NAME, mApplication
                .packageName
        )
        // requestCode is the current milliseconds modulo 1023, so it lies between 0 and 1022. Two
        // reminders scheduled a multiple of 1023 ms apart share a code, and FLAG_UPDATE_CURRENT
        // then makes them one PendingIntent carrying the later extras.
        val pi = PendingIntent.getBroadcast(mApplication, requestCode, i, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        // Schedule call reminder
        val wakeUpDaySchedule = SystemClock.elapsedRealtime() + (callReminderDelay.toMillis())
        // The alarm counts elapsed time since boot, including sleep, and wakes the device. Clock
        // or time-zone changes do not move it.
        systemServices.alarmManager[AlarmManager.ELAPSED_REALTIME_WAKEUP, wakeUpDaySchedule] = pi
        mCallReminderAlarmIds.add(requestCode)
        Log.d(TAG, "Scheduled call reminder alarm with ID $requestCode, request code = $requestCode")
    }

    /**
     * The intent is rebuilt with the same action and package but without extras. PendingIntent
     * matching ignores extras, so each request code finds its scheduled alarm.
     */
    private fun clearAllCallReminders() {
        Log.d(TAG, "Clearing all call reminders...")
        val i = Intent(ACTION_CALL_REMINDER)
        i.setPackage(mApplication.packageName)
        for (requestCode in mCallReminderAlarmIds) {
            val pi = PendingIntent.getBroadcast(mApplication, requestCode, i, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            systemServices.alarmManager.cancel(pi)
            Log.d(TAG, "Cleared reminder with request code = $requestCode")
        }
        mCallReminderAlarmIds.clear()
    }

    /**
     * Alarms are cancelled before the receiver is unregistered, so no reminder is left pending
     * without a receiver.
     */
    fun shutdown() {
        clearAllCallReminders()
        mApplication.unregisterReceiver(mCallReminderAlarmReceiver)
    }

    /**
     * Runs on the thread that delivers the broadcast, which is the main thread for a receiver
     * registered without a handler.
     */
    private fun fireOnCallReminder(name: String, date: String, content: String) {
        mObservers.notifyObservers(
            object : INotificationAction<IObserver> {
                override fun execute(observer: IObserver) {
                    observer.onCallReminder(name, date, content)
                }
            }
        )
    }

    val observable: IObservable<IObserver>
        get() = mObservers

    companion object {
        const val KEY_CALL_REMINDER_NAME = "KEY_CALL_REMINDER_NAME"
        const val KEY_CALL_REMINDER_DATE = "KEY_CALL_REMINDER_DATE"
        private const val ACTION_CALL_REMINDER = "ACTION_CALL_REMINDER"
        private const val KEY_CALL_REMINDER_CONTENT = "KEY_CALL_REMINDER_CONTENT"
        private const val KEY_CALL_REMINDER_ID = "KEY_CALL_REMINDER_ID"
        private const val KEY_CALL_REMINDER_PACKAGE_NAME = "KEY_CALL_REMINDER_PACKAGE_NAME"
        private const val TAG = "CallReminders"
    }

    /**
     * This runs after the property initializers above, so the receiver and the request-code set
     * already exist when registration happens.
     */
    init {
        init()
    }
}
