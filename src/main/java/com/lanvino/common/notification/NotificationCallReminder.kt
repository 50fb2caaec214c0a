/*
 * Turns call reminders into tappable notifications. An observer attached in the constructor
 * forwards each reminder's name, date and content to updateCallReminderNotification. That method
 * builds a high-importance notification on the reminders channel and posts it under an id derived
 * from the name and date. Tapping it opens the main activity with a decline-reminder action that
 * carries the name and date. destroy detaches the observer, but the channel created at
 * construction stays.
 */
package com.lanvino.common.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.lanvino.common.R
import com.lanvino.common.controller.calllog.CallReminders
import com.lanvino.common.controller.notifications.NotificationParams
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.uiframework.branding.BrandColors
import com.lanvino.common.util.Log

class NotificationCallReminder(val mAppContext: Context, private val settings: ISettingsReader<ESetting>,
                               private val notificationManager: NotificationManagerCompat,
                               private val callReminders: CallReminders, private val brandColors: BrandColors) {
    private val TAG = NotificationCallReminder::class.java.simpleName

    /**
     * Held in a field so destroy can detach the very instance that init attached.
     */
    private val mCallLogAdapterObserver: CallReminders.IObserver = object : CallReminders.IObserver {
        override fun onCallReminder(name: String, date: String, content: String) {
            updateCallReminderNotification(name, date, content)
        }
    }

    init {
        callReminders.observable.attachWeakObserver(mCallLogAdapterObserver)
        // Notification channels exist only from API 26, and below that level the builder's channel
        // id is ignored. Re-creating an existing channel id does not reset importance or vibration
        // that the user has changed.
        if (Build.VERSION.SDK_INT >= 26) {
            val name = mAppContext.getString(R.string.tNotificationChannelRemindersTitle)
            val importance = NotificationManager.IMPORTANCE_HIGH
            val mChannel = NotificationChannel("reminders_channel_id", name, importance)
            mChannel.enableVibration(true)
            mChannel.enableLights(true)
            notificationManager.createNotificationChannel(mChannel)
        }
    }

    fun destroy() {
        callReminders.observable.detachObserver(mCallLogAdapterObserver)
    }


    fun updateCallReminderNotification(name: String, date: String, content: String) {
        // The same name and date always give the same id, so a repeated reminder replaces its
        // earlier notification instead of stacking. Example: hash codes 3 and 700 give 2100, and
        // 2100 % 1023 = 54. The product wraps around on Int overflow.
        val id = Math.abs(name.hashCode() * date.hashCode()) % 1023

        Log.d(TAG, "Call reminder notification update requested. Name = $name, date = $date, content = $content, id = $id")
        val title = mAppContext.getString(R.string.tCallReminder)

        val type = NotificationParams.ENotificationType.CallReminder

        val builder = NotificationCompat.Builder(mAppContext, "reminders_channel_id")
        builder.setShowWhen(false)
        builder.setAutoCancel(true)
        builder.setContentTitle(title)
        builder.setContentText(content)

        builder.setSmallIcon(R.drawable.ic_snooze)

        val intent = Intent(mAppContext, ModuleClassFinder.instance.mainActivityClass)
        intent.action = "com.lanvino.voip.action.DECLINE_REMINDER"
        intent.putExtra("KEY_CALL_REMINDER_NAME", name)
        intent.putExtra("KEY_CALL_REMINDER_DATE", date)

        // NEW_TASK is needed because the activity is started from an application context rather
        // than from an activity.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_NEW_TASK

        builder.setColor(brandColors.colorBrandTint)
        builder.setColorized(true)

        // The id doubles as the request code. FLAG_CANCEL_CURRENT replaces an older pending intent
        // for the same request, so a tap carries the current name and date extras rather than
        // stale ones.
        builder.setContentIntent(PendingIntent.getActivity(mAppContext, id, intent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        builder.setCategory(Notification.CATEGORY_REMINDER)
        // Posted under the computed id, then recorded against the CallReminder type in the
        // helper's active map.
        NotificationHelper.postNotification(id, builder.build(), notificationManager)
        NotificationHelper.addToActiveMap(type, id)
    }

}
