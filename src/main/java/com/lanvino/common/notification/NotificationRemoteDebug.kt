/*
 * Mirrors the remote debug connection in an ongoing, low-importance notification. The controller
 * reports status messages through onStatusChanged, which passes each message's notifBar flag to
 * updateRemoteDebugNotification. That method posts the notification only while the
 * NotificationsRemoteDebugEnabled setting is on, and otherwise cancels it. A settings observer
 * keeps a cached copy of the setting current and removes the notification as soon as the setting
 * is turned off. destroy detaches both observers.
 */
package com.lanvino.common.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.lanvino.common.R
import com.lanvino.common.controller.notifications.NotificationParams
import com.lanvino.common.controller.remotedebug.EHdaConnectionStatus
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlObserver
import com.lanvino.common.controller.remotedebug.RemoteDebugController
import com.lanvino.common.controller.remotedebug.RemoteDebugStatusMessage
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.ModuleClassFinder

class NotificationRemoteDebug(val mAppContext: Context, private val notificationManager: NotificationManagerCompat,
                              private val remoteDebugController: RemoteDebugController,
                              private val settings: Settings) : IRemoteDebugCtrlObserver {
    private val TAG = NotificationRemoteDebug::class.java.simpleName

    /**
     * Cached copy of the setting, read in init and refreshed by the settings observer, so status
     * updates do not look the setting up each time.
     */
    private var mNotificationsRemoteDebugEnabled: Boolean
    private var mSettingsObserver: ISettingsObserver

    init {
        remoteDebugController.observable.attachWeakObserver(this)
        mNotificationsRemoteDebugEnabled = settings.getBool(ESetting.NotificationsRemoteDebugEnabled)
        // Stored in a field so destroy can detach the same observer instance.
        mSettingsObserver = object : ISettingsObserver {
            override fun onSettingsChanged(changedSettings: Set<ESetting>) {
                if (changedSettings.contains(ESetting.NotificationsRemoteDebugEnabled)) {
                    mNotificationsRemoteDebugEnabled = settings.getBool(ESetting.NotificationsRemoteDebugEnabled)
                    // Turning the setting back on posts nothing here. The notification reappears
                    // with the next status change that asks for it.
                    if (!mNotificationsRemoteDebugEnabled) {
                        notificationManager.cancel(NotificationParams.ENotificationType.RemoteDebug.ordinal)
                    }
                }
            }
        }
        settings.attachWeakObserver(mSettingsObserver, setOf(ESetting.NotificationsRemoteDebugEnabled))

        if (Build.VERSION.SDK_INT >= 26) {
            val channelName = mAppContext.getString(R.string.tNotificationChannelServiceMessagesTitle)
            val channelDescription = mAppContext.getString(R.string.tNotificationChannelServiceMessagesDescription)
            // IMPORTANCE_MIN keeps the notification silent and out of the status bar, and the
            // launcher icon shows no badge for it.
            val mChannel = NotificationChannel("service_messages_channel_id", channelName, NotificationManager.IMPORTANCE_MIN)
            mChannel.setDescription(channelDescription)
            mChannel.setShowBadge(false)
            notificationManager.createNotificationChannel(mChannel)
        }
    }

    fun destroy() {
        remoteDebugController.observable.detachObserver(this)
        settings.detachObserver(mSettingsObserver)
    }

    override fun onStatusChanged(remoteDebugStatusMessage: RemoteDebugStatusMessage, status: EHdaConnectionStatus) {
        // Messages of any other category are ignored, which leaves the notification as it was.
        if (remoteDebugStatusMessage.category == RemoteDebugStatusMessage.ECategory.REMOTE_DEBUG) {
            updateRemoteDebugNotification(remoteDebugStatusMessage.notifBar)
        }
    }

    fun updateRemoteDebugNotification(show: Boolean) {
        // Example: notifBar true with the setting off takes the else branch, so an existing
        // notification is removed instead of shown.
        if (show && mNotificationsRemoteDebugEnabled) {
            // The enum ordinal serves as the notification id, the pending intent request code and
            // the cancel id, so posting and both cancel paths refer to the same notification.
            // Moving RemoteDebug within the enum changes this id.
            val id = NotificationParams.ENotificationType.RemoteDebug.ordinal
            val builder = NotificationCompat.Builder(mAppContext, "service_messages_channel_id")
            builder.setShowWhen(false)
            builder.setContentTitle(mAppContext.getString(R.string.tRemoteDebug))
            builder.setContentText(mAppContext.getString(R.string.tRemoteDebugIsConnected))
            // Ongoing, so the user cannot swipe it away; it is removed only through one of the
            // cancel calls.
            builder.setOngoing(true)

            val intent = Intent(mAppContext, ModuleClassFinder.instance.mainActivityClass)
            intent.action = "NOTIFICATION_HDA"

            builder.setContentIntent(PendingIntent.getActivity(mAppContext, id, intent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE))

            builder.setSmallIcon(R.drawable.ic_stat_raw_icons_remote_debugging_remote_debugging)
            NotificationHelper.postNotification(id, builder.build(), notificationManager)
            NotificationHelper.addToActiveMap(NotificationParams.ENotificationType.RemoteDebug, id)
        } else {
            notificationManager.cancel(NotificationParams.ENotificationType.RemoteDebug.ordinal)
        }
    }
}
