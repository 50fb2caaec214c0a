/*
 * Shows and removes the single push-to-talk notification. showNotification builds it on a
 * high-importance channel created at construction. A tap opens the PTT activity, and a delete
 * intent tells the service that the user dismissed it. dismissNotification removes it. Both
 * methods use the PTT tag with id 1, so each call to showNotification replaces the notification
 * already shown rather than adding another.
 */
package com.lanvino.common.notification

import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.lanvino.common.R
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.pushtotalk.PttConversations
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.util.Log

/**
 * Notification responsible for showing the PTT notification.
 * It also hides this notification.
 */
class NotificationPtt(private val application: Application, private val settings: ISettingsReader<ESetting>,
                      private val notificationManager: NotificationManagerCompat) {

    /**
     * Created once per instance before any notification is posted, because from API 26 a
     * notification on a missing channel is not shown.
     */
    init {
        if (Build.VERSION.SDK_INT >= 26) {
            val pttChannel = NotificationChannel("ptt_channel_id", application.getString(R.string.tPushToTalk), NotificationManager.IMPORTANCE_HIGH)
            notificationManager.createNotificationChannel(pttChannel)
        }
    }

    fun showNotification(pttSession: PttConversations.PttSession) {
        Log.d(TAG, "Showing notification for PTT.")

        // The brand tint is read from settings on every call, so a changed setting appears on the
        // next show.
        val pttNotification = NotificationCompat.Builder(application, "ptt_channel_id")
                .setSmallIcon(R.drawable.ic_stat_notify_incall)
                .setShowWhen(false)
                .setColorized(true)
                .setColor(Coloring.decodeColor(settings.getStr(ESetting.ColorBrandTint)))
                .setCategory(Notification.CATEGORY_CALL)
                .setContentTitle(application.getString(R.string.tPushToTalk))
                .setContentText(getContentText(pttSession))
                .setAutoCancel(true)
        val intent = Intent(application, ModuleClassFinder.instance.pttActivityClass)
        intent.putExtra("AVOID_WIZARD", true)

        // FLAG_CANCEL_CURRENT makes each show install a fresh pending intent instead of reusing
        // the one from an earlier notification.
        pttNotification.setContentIntent(PendingIntent.getActivity(application, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE))

        val intentForService = Intent(application, ModuleClassFinder.instance.serviceClass)
        intentForService.action = "NOTIFICATION_DISMISSED_PTT"
        // Sharing request code 1 with the content intent causes no clash, because this one targets
        // a service and that one an activity.
        pttNotification.setDeleteIntent(PendingIntent.getService(application, 1, intentForService, PendingIntent.FLAG_IMMUTABLE))

        pttNotification.setFullScreenIntent(PendingIntent.getActivity(application, 1, Intent(), PendingIntent.FLAG_IMMUTABLE), true)

        val notification = pttNotification.build()

        Log.d(TAG, "Showing notification.")
        notificationManager.notify(NotificationTag.PTT, 1, notification)
    }

    fun dismissNotification() {
        Log.d(TAG, "Dismissing notification.")
        // The tag and id must match the pair passed to notify, since cancelling id 1 without the
        // tag would miss this notification.
        notificationManager.cancel(NotificationTag.PTT, 1)
    }

    companion object {
        private val TAG = NotificationPtt::class.java.simpleName
    }

}
