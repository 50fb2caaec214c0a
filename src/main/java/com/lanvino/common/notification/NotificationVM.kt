/*
 * Turns a stream into the voicemail notification: the voicemail setting combined with a tick
 * stream of periodic polls and MWI change events. Each tick is mapped to a Waiting snapshot of the
 * SIP accounts' counts, identical snapshots are dropped, and update runs on the main thread to
 * post or cancel. update compares each snapshot with lastShown to decide whether to alert.
 * notificationsHandler is invoked at every update, not at construction. destroy ends the
 * subscription and then removes the notification.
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

import com.lanvino.common.R
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.mwi.Mwi
import com.lanvino.common.controller.notifications.NotificationParams.ENotificationType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

/**
 * The voicemail notification: how many new voicemail messages wait in the SIP accounts'
 * mailboxes, as their servers last reported (message waiting indication). The counts are read
 * again on each report, every [POLL_SECONDS] seconds and whenever the voicemail notification setting changes; the
 * notification goes when nothing waits or the setting is off. While a call is going on (the
 * in-call notification of [notificationsHandler] is up) it is updated silently.
 */
class NotificationVM(private val application: Application,
                     private val notificationsHandler: () -> NotificationsHandler) {

    /** What the mailboxes hold: the known total of new messages, and whether some mailbox waits without a count. */
    private data class Waiting(val count: Int, val uncounted: Boolean, val account: Account?) {
        /**
         * An uncounted wait alone is enough: Waiting(0, true, a) still shows a notification.
         */
        val any: Boolean get() = count > 0 || uncounted
    }

    private val notificationManager = BriaGraph.notificationManager
    private val mwi: Mwi = BriaGraph.mwi
    /**
     * Null until the first update, which therefore always alerts; only read and written on the
     * main thread.
     */
    private var lastShown: Waiting? = null
    private val disposable: Disposable

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID,
                    application.getString(R.string.tNotificationChannelVoicemailTitle),
                    NotificationManager.IMPORTANCE_DEFAULT)
            // Lights are a channel setting from Android 8.0 on, so they are enabled here.
            channel.enableLights(true)
            notificationManager.createNotificationChannel(channel)
        }

        // combineLatest emits only after both sides have emitted; the interval starting at 0 makes
        // the first count happen as soon as the setting is known. The tick values are ignored,
        // hence merge of Any. An error ends the subscription and is passed to CrashInDebug.
        disposable = Observable.combineLatest(
                BriaGraph.rxSettings.notificationsVoicemailEnabled,
                Observable.merge<Any>(Observable.interval(0, POLL_SECONDS, TimeUnit.SECONDS, Schedulers.computation()),
                        mwi.changes)) { enabled, _ -> enabled }
                .map { enabled -> if (enabled) countWaiting() else Waiting(0, false, null) }
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ update(it) }, { CrashInDebug.with(TAG, it) })
    }

    /**
     * Example: account A has exactly 2, B reports Some, C has exactly 1, giving Waiting(3, true,
     * A). The account kept is the first that has anything waiting.
     */
    private fun countWaiting(): Waiting {
        var count = 0
        var uncounted = false
        var firstAccount: Account? = null
        for (account in BriaGraph.accounts.getAccounts(AccountsFilter.SIP)) {
            when (val messages = mwi.getCountOfNewMessagesFor(account)) {
                is Mwi.MessageCount.Exactly -> { count += messages.value; if (firstAccount == null) firstAccount = account }
                Mwi.MessageCount.Some -> { uncounted = true; if (firstAccount == null) firstAccount = account }
                Mwi.MessageCount.None -> {}
            }
        }
        return Waiting(count, uncounted, firstAccount)
    }

    private fun update(waiting: Waiting) {
        val previous = lastShown
        lastShown = waiting
        // A zero snapshot is still stored as lastShown, so a later message counts as more and
        // alerts.
        if (!waiting.any) {
            NotificationHelper.cancelNotifications(ENotificationType.VoiceMail, notificationManager)
            return
        }

        // The plural title with its count is used only above one; one message, or only uncounted
        // ones, get the singular title.
        val title = if (waiting.count > 1) application.getString(R.string.tNewVoicemailsCount, waiting.count)
                    else application.getString(R.string.tNewVoicemail)
        val intent = Intent(application, ModuleClassFinder.instance.mainActivityClass)
        intent.action = ACTION_SHOW_VOICEMAIL
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP

        val builder = NotificationCompat.Builder(application, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_notify_voicemail)
                .setContentTitle(title)
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setShowWhen(false)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(application, NotificationId.voiceMail, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        // The badge number is set only when a count is known.
        if (waiting.count > 0) builder.setNumber(waiting.count)
        waiting.account?.let { builder.setContentText(application.getString(R.string.tVoicemailForAccount, it.userAtDomain)) }
        // Alert only when more is waiting than before, and never over a call.
        val more = previous == null || waiting.count > previous.count || (waiting.uncounted && !previous.uncounted)
        // Example: a count rising from 2 to 3 alerts, while dropping from 3 to 2 updates the
        // notification quietly.
        builder.setOnlyAlertOnce(!more)
        // Checked at every update, since a call can start or end between reports.
        if (notificationsHandler().notificationInCall.isShowing) builder.setSilent(true)

        Log.d(TAG, "update: ${waiting.count} new, uncounted ${waiting.uncounted}")
        NotificationHelper.postNotification(NotificationId.voiceMail, builder.build(), notificationManager)
        NotificationHelper.addToActiveMap(ENotificationType.VoiceMail, NotificationId.voiceMail)
    }

    fun destroy() {
        // Disposed first so that no queued update re-posts after the cancel.
        disposable.dispose()
        NotificationHelper.cancelNotifications(ENotificationType.VoiceMail, notificationManager)
    }

    companion object {
        private const val TAG = "NotificationVM"
        const val CHANNEL_ID = "voicemail_channel_id"
        /** The action MainCoordinatorIntentHandler puts the voicemail number in the dialer for. */
        const val ACTION_SHOW_VOICEMAIL = "NOTIFICATION_VOIP_VOICE_MAIL"
        /**
         * Polling also catches count changes that arrive without an MWI change event.
         */
        private const val POLL_SECONDS = 15L
    }
}
