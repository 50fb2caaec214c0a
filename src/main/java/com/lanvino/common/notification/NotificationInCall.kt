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

import com.counterpath.sdk.pb.Conversation
import com.lanvino.common.R
import com.lanvino.common.controller.notifications.NotificationParams.ENotificationType
import com.lanvino.common.controller.phone.IPhoneCtrlEvents
import com.lanvino.common.controller.phone.IPhoneCtrlObserver
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.controller.video.VideoData
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.uiframework.branding.BrandColors
import com.lanvino.common.util.Log

/**
 * The ongoing notification shown while a call is up: who the call is with and for how long, and
 * a tap brings back the call screen. It follows the phone controller: shown or refreshed when a
 * call connects or the phone state changes, removed when the last call ends.
 */
class NotificationInCall(private val appContext: Context,
                         private val settings: Settings,
                         private val phoneController: PhoneController,
                         private val notificationManager: NotificationManagerCompat,
                         private val brandColors: BrandColors) {

    private val phoneObserver = object : IPhoneCtrlObserver {
        override fun onCallConnected(activeCalls: Int) = update()

        override fun onCallEnded(activeCalls: Int) {
            if (activeCalls == 0) removeNotifications() else update()
        }

        override fun onCallEndedForAnalytics(data: CallData, videoData: VideoData?, statistics: Conversation.ConversationStatistics?) {
            // Only the count of calls left matters here, which onCallEnded reports.
        }

        override fun onMicrophoneMuteChanged() {
            // The notification does not show the microphone state.
        }

        override fun onPhoneStateChanged(state: IPhoneCtrlEvents.EPhoneState) {
            if (state == IPhoneCtrlEvents.EPhoneState.eIdle) removeNotifications() else update()
        }
    }

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID,
                    appContext.getString(R.string.tNotificationChannelInCallTitle),
                    NotificationManager.IMPORTANCE_LOW)
            channel.setShowBadge(false)
            channel.setSound(null, null)
            notificationManager.createNotificationChannel(channel)
        }
        phoneController.observable.attachWeakObserver(phoneObserver)
        update()
    }

    /** Shows the notification for the call in focus, or removes it when no call is up. */
    private fun update() {
        val call = phoneController.activeCall
        if (call == null || call.isEnded || call.state == CallData.ECallState.INCOMING) {
            removeNotifications()
            return
        }
        if (!settings.getBool(ESetting.NotificationsEnabled) || !notificationManager.areNotificationsEnabled()) {
            removeNotifications()
            return
        }
        val name = call.remoteDisplayName?.takeIf { it.isNotBlank() } ?: call.remoteUser.orEmpty()
        val callCount = phoneController.callCount

        val intent = Intent(appContext, ModuleClassFinder.instance.callActivityClass)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT

        val builder = NotificationCompat.Builder(appContext, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_notify_incall)
                .setContentTitle(name)
                .setContentText(appContext.getString(R.string.tInCall))
                .setColor(brandColors.colorBrandTint)
                .setCategory(Notification.CATEGORY_CALL)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(PendingIntent.getActivity(appContext, ID, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        if (callCount > 1) builder.setNumber(callCount)
        val answered = call.callAnswerTimestamp
        if (answered > 0) {
            // The chronometer counts up from the moment the call was answered.
            builder.setWhen(answered).setShowWhen(true).setUsesChronometer(true)
        } else {
            builder.setShowWhen(false)
        }

        Log.d(TAG, "update: call ${call.callId} in state ${call.state}, $callCount call(s)")
        NotificationHelper.postNotification(ID, builder.build(), notificationManager)
        NotificationHelper.addToActiveMap(ENotificationType.InCall, ID)
    }

    /** True while the in-call notification is up, that is while a call is going on. */
    val isShowing: Boolean
        get() = NotificationHelper.mActiveNotificationsMap[ENotificationType.InCall]?.contains(ID) == true

    /** Removes the in-call notification (the call screen calls this when its call goes away). */
    fun removeNotifications() {
        NotificationHelper.cancelNotifications(ENotificationType.InCall, notificationManager)
    }

    fun destroy() {
        phoneController.observable.detachObserver(phoneObserver)
        removeNotifications()
    }

    companion object {
        private const val TAG = "NotificationInCall"
        const val CHANNEL_ID = "in_call_channel_id"
        private val ID = ENotificationType.InCall.ordinal
    }
}
