/*
 * Joins the missed-call notification setting with two call-log streams and redraws two
 * notifications from them. Each joined value reaches updateMissedCalls or updateMissedPttCalls on
 * the main thread. Those methods post a notification built by the shared builder helper, or cancel
 * it when there is nothing to show. The delete intents those notifications carry come back as
 * actions that handleAction turns into mark-read calls. destroy stops the streams and removes both
 * notifications.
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
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.calllog.PttCallLog
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.repository.CallLogRepository
import com.lanvino.common.controller.notifications.NotificationParams.ENotificationType
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.pushtotalk.PushToTalk
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.rx.RxSettings

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

/**
 * The missed-call notifications: one for the unread missed calls of the call log (who called last
 * and how many calls were missed) and, with push-to-talk on, one for the unseen missed PTT calls.
 * Both follow the missed-call notification setting. Tapping opens the call log; tapping or
 * swiping marks the missed calls read.
 */
class NotificationCallLog(private val appContext: Context,
                          private val accounts: IAccounts,
                          private val notificationManager: NotificationManagerCompat,
                          private val callLogRepo: CallLogRepository,
                          private val pttCallLog: PttCallLog,
                          private val rxSettings: RxSettings,
                          private val pushToTalk: PushToTalk) {

    /**
     * Holds both combine streams and any mark-read calls started by handleAction; destroy disposes
     * them all.
     */
    private val disposables = CompositeDisposable()

    init {
        // Channels exist only from Android O on. Older versions post without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID,
                    appContext.getString(R.string.tNotificationChannelMissedCallsTitle),
                    NotificationManager.IMPORTANCE_DEFAULT)
            channel.enableLights(true)
            notificationManager.createNotificationChannel(channel)
        }

        // The setting is turned into a Flowable keeping only the latest value, so it can be
        // combined with the repository's Flowables.
        val enabled = rxSettings.notificationsMissedCallEnabled.toFlowable(BackpressureStrategy.LATEST)
        // combineLatest waits until both sources have emitted once, then re-emits on every change
        // of either. With the setting off, an empty list goes through, so turning it off cancels
        // the notification.
        disposables.add(Flowable.combineLatest(enabled, callLogRepo.getUnreadMissedCalls()) { on, missed -> if (on) missed else emptyList() }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ updateMissedCalls(it) }, { CrashInDebug.with(TAG, it) }))

        // pushToTalk.isEnabled is read each time a value is combined, not observed. Switching
        // push-to-talk only shows up at the next setting or count change.
        disposables.add(Flowable.combineLatest(enabled, pttCallLog.countOfUnseenMissedLogs()) { on, count -> if (on && pushToTalk.isEnabled) count else 0 }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ updateMissedPttCalls(it) }, { CrashInDebug.with(TAG, it) }))
    }

    private fun updateMissedCalls(missed: List<CallLogEntity>) {
        if (missed.isEmpty()) {
            NotificationHelper.cancelNotifications(ENotificationType.MissedCall, notificationManager)
            return
        }
        // The non-empty check above means maxByOrNull finds an entry here. The newest call by date
        // drives caller, time and account.
        val latest = missed.maxByOrNull { it.date }!!
        // Falls back to the number when the stored name is blank.
        val caller = latest.remoteName.ifBlank { latest.number }
        // Example: one missed call gives the "from caller" title, while three give the count title
        // with 3.
        val title = if (missed.size == 1) appContext.getString(R.string.tMissedCallFrom, caller)
                    else appContext.getString(R.string.tMissedCallsCount, missed.size)

        // setNumber carries the full count even when the title names just one caller.
        val builder = builder(ACTION_SHOW_MISSED, ACTION_MISSED_DISMISSED, MISSED_ID)
                .setContentTitle(title)
                .setContentText(caller)
                .setWhen(latest.date)
                .setShowWhen(true)
                .setNumber(missed.size)
        // With several accounts, say which one the last call came in on.
        if (accounts.accounts.size > 1 && latest.accountUsername.isNotBlank()) {
            // Shows "user@domain", or the username alone when the domain is blank.
            builder.setSubText(if (latest.accountDomain.isBlank()) latest.accountUsername
                               else "${latest.accountUsername}@${latest.accountDomain}")
        }
        Log.d(TAG, "updateMissedCalls: ${missed.size} missed")
        NotificationHelper.postNotification(MISSED_ID, builder.build(), notificationManager)
        // Records the id under the MissedCall type, the type that the later cancelNotifications
        // calls name.
        NotificationHelper.addToActiveMap(ENotificationType.MissedCall, MISSED_ID)
    }

    private fun updateMissedPttCalls(count: Int) {
        // Zero covers both the setting being off and push-to-talk being off, since the combiner
        // sends 0 for either.
        if (count <= 0) {
            NotificationHelper.cancelNotifications(ENotificationType.MissedPttCall, notificationManager)
            return
        }
        val builder = builder(ACTION_SHOW_MISSED_PTT, ACTION_MISSED_PTT_DISMISSED, MISSED_PTT_ID)
                .setContentTitle(appContext.getString(R.string.tMissedPttCallsCount, count))
                .setShowWhen(false)
                .setNumber(count)
        NotificationHelper.postNotification(MISSED_PTT_ID, builder.build(), notificationManager)
        NotificationHelper.addToActiveMap(ENotificationType.MissedPttCall, MISSED_PTT_ID)
    }

    /**
     * The id is also the PendingIntent request code. The two notifications share a show action, so
     * the distinct codes keep their content intents apart.
     */
    private fun builder(showAction: String, dismissAction: String, id: Int): NotificationCompat.Builder {
        val show = Intent(appContext, ModuleClassFinder.instance.mainActivityClass)
        show.action = showAction
        show.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        // The delete intent goes to the service class carrying the dismiss action, the value
        // handleAction answers.
        val dismiss = Intent(appContext, ModuleClassFinder.instance.serviceClass)
        dismiss.action = dismissAction
        return NotificationCompat.Builder(appContext, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_notify_missed_call)
                .setCategory(Notification.CATEGORY_MISSED_CALL)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(PendingIntent.getActivity(appContext, id, show,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
                .setDeleteIntent(PendingIntent.getService(appContext, id, dismiss,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
    }

    /** A swiped-away missed-call notification marks those calls read (seen for PTT). */
    fun handleAction(intent: Intent?) {
        // A null intent or any other action is ignored. Each mark call is added to disposables, so
        // destroy also drops one still running.
        when (intent?.action) {
            ACTION_MISSED_DISMISSED -> disposables.add(callLogRepo.markAllRead()
                    .subscribe({ Log.d(TAG, "missed calls marked read") }, { CrashInDebug.with(TAG, it) }))
            ACTION_MISSED_PTT_DISMISSED -> disposables.add(pttCallLog.markAllAsSeen()
                    .subscribe({ Log.d(TAG, "missed PTT calls marked seen") }, { CrashInDebug.with(TAG, it) }))
            else -> {}
        }
    }

    fun destroy() {
        // Streams are disposed before cancelling, so no late emission can repost a notification
        // just removed.
        disposables.dispose()
        NotificationHelper.cancelNotifications(ENotificationType.MissedCall, notificationManager)
        NotificationHelper.cancelNotifications(ENotificationType.MissedPttCall, notificationManager)
    }

    companion object {
        private const val TAG = "NotificationCallLog"
        const val CHANNEL_ID = "missed_calls_channel_id"
        /** The action MainCoordinatorIntentHandler opens the call log for. */
        const val ACTION_SHOW_MISSED = "NOTIFICATION_VOIP_MISSED_CALL"
        /**
         * Both notifications open the same screen. Only the request code tells their content
         * intents apart.
         */
        const val ACTION_SHOW_MISSED_PTT = ACTION_SHOW_MISSED
        const val ACTION_MISSED_DISMISSED = "NOTIFICATION_DISMISSED_MISSED_CALLS"
        const val ACTION_MISSED_PTT_DISMISSED = "NOTIFICATION_DISMISSED_MISSED_PTT_CALLS"
        /**
         * Taken from the enum ordinals, so the two ids differ and also act as PendingIntent
         * request codes.
         */
        private val MISSED_ID = ENotificationType.MissedCall.ordinal
        private val MISSED_PTT_ID = ENotificationType.MissedPttCall.ordinal
    }
}
