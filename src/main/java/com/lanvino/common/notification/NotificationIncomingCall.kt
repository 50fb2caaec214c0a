/*
 * Builds the incoming-call notification from what the phone controller reports and turns taps on
 * its buttons back into calls on that controller. Every phone event ends in update, which asks the
 * controller for the ringing call and either cancels the notification or has show post it again.
 * Taps on Answer or Decline arrive as intents for the module's service class, and handleAction
 * takes such intents. All posts share one id under the IncomingCall type of NotificationHelper's
 * active map, so cancel always removes whatever is up. The channel is created before the first
 * post, and destroy detaches the observer before cancelling.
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

import com.counterpath.sdk.pb.Conversation
import com.lanvino.common.R
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.notifications.NotificationParams.ENotificationType
import com.lanvino.common.controller.phone.IPhoneCtrlEvents
import com.lanvino.common.controller.phone.IPhoneCtrlObserver
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.presence.EPresenceStatus
import com.lanvino.common.controller.presence.OwnPresenceManager
import com.lanvino.common.controller.video.VideoData
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.modules.android.SystemServices
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.uiframework.branding.BrandColors
import com.lanvino.common.util.Log

/**
 * The notification of a call ringing in, with Answer and Decline buttons. It is shown while the
 * phone rings and removed once the call is answered, declined or gone. With the screen off it
 * asks to open the call screen full screen.
 */
class NotificationIncomingCall(private val appContext: Context,
                               private val accounts: IAccounts,
                               private val notificationManager: NotificationManagerCompat,
                               private val ownPresenceManager: OwnPresenceManager,
                               private val phoneController: PhoneController,
                               private val brandColors: BrandColors,
                               private val systemServices: SystemServices) {

    /**
     * Kept in a field so that destroy can detach this same instance.
     */
    private val phoneObserver = object : IPhoneCtrlObserver {
        // Each event that matters ends in update, which reads the ringing call again instead of
        // trusting the event's arguments.
        override fun onCallConnected(activeCalls: Int) = update()

        override fun onCallEnded(activeCalls: Int) = update()

        override fun onCallEndedForAnalytics(data: CallData, videoData: VideoData?, statistics: Conversation.ConversationStatistics?) {
            // The ringing call, if any, is looked up again in onCallEnded.
        }

        override fun onMicrophoneMuteChanged() {
            // Has no bearing on a ringing call.
        }

        override fun onPhoneStateChanged(state: IPhoneCtrlEvents.EPhoneState) = update()
    }

    init {
        // IMPORTANCE_HIGH lets the notification appear as a heads-up popup over other apps on
        // Android 8.0 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The app plays the ringtone itself, so the channel stays silent.
            val channel = NotificationChannel(CHANNEL_ID,
                    appContext.getString(R.string.tNotificationChannelIncomingCallsTitle),
                    NotificationManager.IMPORTANCE_HIGH)
            channel.setSound(null, null)
            channel.enableVibration(false)
            channel.setShowBadge(false)
            notificationManager.createNotificationChannel(channel)
        }
        // The observer is attached before the first update, so a call that rings from this point
        // on is not missed and one already ringing is shown at once.
        phoneController.observable.attachWeakObserver(phoneObserver)
        update()
    }

    /**
     * Called repeatedly while a call rings; each post replaces the last under the same id, and
     * setOnlyAlertOnce keeps those refreshes from alerting again.
     */
    private fun update() {
        val call = phoneController.getIncomingCall()
        if (call == null) {
            cancel()
            return
        }
        show(call)
    }

    private fun show(call: CallData) {
        val callId = call.callId
        // A blank or null display name falls back to the remote user, and a null remote user gives
        // an empty title.
        val name = call.remoteDisplayName?.takeIf { it.isNotBlank() } ?: call.remoteUser.orEmpty()
        // The video title is used only when the call is video and video is allowed for its
        // account; otherwise the audio title is shown.
        val isVideo = call.callType == CallData.ECallType.Video && phoneController.isVideoAllowedFor(call.accountNickname)
        val title = appContext.getString(if (isVideo) R.string.tIncomingVideoCall else R.string.tIncomingAudioCall)
        // Null when no account has the call's nickname, and then no subtext is set.
        val accountName = accounts.accounts.firstOrNull { it.nickname == call.accountNickname }?.userAtDomain

        val screenIntent = Intent(appContext, ModuleClassFinder.instance.callActivityClass)
        screenIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        screenIntent.putExtra(EXTRA_CALL_ID, callId)
        // The call id as request code gives each call its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes the extras when the same call is shown again.
        val screenPendingIntent = PendingIntent.getActivity(appContext, callId, screenIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        // PRIORITY_MAX gives heads-up behaviour before Android 8.0, where no channel exists.
        val builder = NotificationCompat.Builder(appContext, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_notify_incall)
                .setContentTitle(name)
                .setContentText(title)
                .setColor(brandColors.colorBrandTint)
                .setCategory(Notification.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setOngoing(true)
                .setAutoCancel(false)
                .setOnlyAlertOnce(true)
                .setContentIntent(screenPendingIntent)
                .addAction(R.drawable.ic_notification_decline, appContext.getString(R.string.tDecline),
                        serviceIntent(ACTION_DECLINE, callId))
                .addAction(R.drawable.ic_notification_answer, appContext.getString(R.string.tAnswer),
                        serviceIntent(ACTION_ANSWER, callId))
        // The account is named only when there are several accounts; with a single account it
        // would add nothing.
        if (accountName != null && accounts.accounts.size > 1) builder.setSubText(accountName)

        // In Do Not Disturb the call is listed without popping up over the screen.
        val dnd = ownPresenceManager.getPresence().status == EPresenceStatus.DoNotDisturb
        if (dnd) {
            // The in-call channel is the one NotificationInCall creates with low importance, so
            // the call is listed quietly without a popup.
            builder.setPriority(NotificationCompat.PRIORITY_LOW)
                    .setChannelId(NotificationInCall.CHANNEL_ID)
        } else if (!systemServices.powerManager.isInteractive) {
            // Only when the screen is not interactive: the call screen then opens full screen.
            // With the screen on, a heads-up is shown instead.
            builder.setFullScreenIntent(screenPendingIntent, true)
        }

        Log.d(TAG, "show: call $callId from $name, dnd $dnd")
        NotificationHelper.postNotification(ID, builder.build(), notificationManager)
        // Recorded so that cancel, which works by type, finds this id.
        NotificationHelper.addToActiveMap(ENotificationType.IncomingCall, ID)
    }

    private fun serviceIntent(action: String, callId: Int): PendingIntent {
        val intent = Intent(appContext, ModuleClassFinder.instance.serviceClass)
        intent.action = action
        intent.putExtra(EXTRA_CALL_ID, callId)
        // Answer and Decline share the call id as request code, but their different actions keep
        // them from collapsing into one PendingIntent.
        return PendingIntent.getService(appContext, callId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /**
     * Answer picks up the ringing call and opens the call screen; Decline ends it. Either way the
     * notification goes. A call that stopped ringing meanwhile is left alone.
     */
    fun handleAction(intent: Intent?) {
        val action = intent?.action ?: return
        // Other intents can be passed in safely; they are ignored.
        if (action != ACTION_ANSWER && action != ACTION_DECLINE) return

        // A missing extra yields -1, which is then compared with the ringing call's id.
        val callId = intent.getIntExtra(EXTRA_CALL_ID, -1)
        val call = phoneController.getIncomingCall()
        // Cancelled before the check, so a tap on a stale notification still clears it.
        cancel()
        // For example, an intent for call 7 while call 8 rings is only logged, so a button never
        // acts on a call other than the one it was shown for.
        if (call == null || call.callId != callId) {
            Log.w(TAG, "handleAction: $action for call $callId, which no longer rings")
            return
        }
        if (action == ACTION_ANSWER) {
            // answer takes no id and acts on the controller's ringing call; the call screen opens
            // only when it reports success.
            if (phoneController.callsApi.answer()) {
                val screen = Intent(appContext, ModuleClassFinder.instance.callActivityClass)
                screen.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                screen.putExtra(EXTRA_CALL_ID, callId)
                appContext.startActivity(screen)
            } else {
                Log.e(TAG, "handleAction: answering call $callId failed")
            }
        } else {
            // A failed hangup is only logged.
            if (!phoneController.callsApi.hangup(callId)) Log.e(TAG, "handleAction: declining call $callId failed")
        }
    }

    private fun cancel() {
        NotificationHelper.cancelNotifications(ENotificationType.IncomingCall, notificationManager)
    }

    fun destroy() {
        // Detaching first ensures no late event re-posts the notification after it is cancelled.
        phoneController.observable.detachObserver(phoneObserver)
        cancel()
    }

    companion object {
        private const val TAG = "NotificationIncomingCall"
        const val CHANNEL_ID = "incoming_call_channel_id"
        /**
         * Public so that the service receiving the button intents can match these actions.
         */
        const val ACTION_ANSWER = "NOTIFICATION_ANSWER_CALL"
        const val ACTION_DECLINE = "NOTIFICATION_DECLINE_CALL"
        const val EXTRA_CALL_ID = "NOTIFICATION_EXTRA_CALL_ID"
        /**
         * A single fixed slot: a newly ringing call replaces the previous call's notification
         * rather than adding another.
         */
        private val ID = ENotificationType.IncomingCall.ordinal
    }
}
