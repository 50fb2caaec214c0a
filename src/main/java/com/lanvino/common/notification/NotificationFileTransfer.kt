/*
 * Keeps one notification per unfinished file transfer, keyed by message id. setupNotification
 * feeds the unfinished transfers, then every added or updated message, into update, which decides
 * whether a message is waiting, running or over. A waiting or running message is posted with the
 * actions or progress bar its state calls for. Removed messages, failed deliveries, Reject and
 * finished states all end in cancel. The shown map is the state these paths share: it stops
 * reposts of an unchanged state and marks first posts, the only ones that may make a sound.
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
import com.lanvino.common.controller.im.ChatApi
import com.lanvino.common.controller.im.IChatApiObserver
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.im.storiodb.entities.MessageStatus
import com.lanvino.common.controller.im.storiodb.entities.isTransfer
import com.lanvino.common.controller.notifications.NotificationParams.ENotificationType
import com.lanvino.common.controller.presence.OwnPresenceManager
import com.lanvino.common.controller.presence.OwnPresenceRepository
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.uiframework.branding.BrandColors
import com.lanvino.common.uireusable.datatypes.MessageListItemData
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * One notification per file transfer that is not finished: an incoming file waiting for the user
 * (with Accept and Reject buttons) or a file being received or sent (with its progress). A
 * transfer's notification goes once the transfer is done, failed, rejected or deleted. Offers
 * are posted silently in Do Not Disturb.
 */
class NotificationFileTransfer(private val appContext: Context,
                               private val notificationManager: NotificationManagerCompat,
                               private val ownPresenceManager: OwnPresenceManager,
                               private val ownPresenceRepository: OwnPresenceRepository,
                               private val chatApi: ChatApi,
                               private val imData: ImData,
                               private val brandColors: BrandColors) {

    /**
     * Cleared each time setupNotification runs and disposed by destroy. handleAction's lookups
     * also land here, so either one drops a lookup still running.
     */
    private val disposables = CompositeDisposable()

    /** Shown transfers: message id to the data last shown for it. */
    private val shown = ConcurrentHashMap<Long, FileTransferNotificationData>()

    /**
     * Attached in init and detached in destroy, so failed deliveries are followed even before
     * setupNotification runs.
     */
    private val chatApiObserver = object : IChatApiObserver {
        override fun onMessageDeliveryFailed(errorCode: Int, errorMessage: String, conversationId: Long) {
            // A failed delivery ends the conversation's outgoing transfers.
            shown.values.filter { it.conversationId == conversationId && !MessageStatus.fromStatusId(it.status).isIncomingFT() }
                    .forEach { cancel(it.id) }
        }
    }

    /**
     * The channel needs Android O or later and shows no launcher badge.
     */
    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID,
                    appContext.getString(R.string.tNotificationChannelFileTransferTitle),
                    NotificationManager.IMPORTANCE_DEFAULT)
            channel.setShowBadge(false)
            notificationManager.createNotificationChannel(channel)
        }
        chatApi.attachObserver(chatApiObserver)
    }

    /**
     * Shows the unfinished transfers and follows added, updated and removed messages from then
     * on. Running it again (locale or owner change) starts over with freshly built texts.
     */
    fun setupNotification() {
        disposables.clear()
        // The keys are copied first because cancel removes from the same map. Each old
        // notification goes, so the new pass rebuilds all texts.
        shown.keys.toList().forEach { cancel(it) }

        // concatWith subscribes to the added and updated streams only once the initial unfinished
        // list has been emitted. Everything is then handled on the io scheduler, and non-transfer
        // messages are skipped.
        disposables.add(Observable.fromCallable { imData.unfinishedFileTransfers }
                .concatWith(Observable.merge(imData.messagesAdded, imData.messagesUpdated))
                .observeOn(Schedulers.io())
                .subscribe({ messages -> messages.filter { it.isTransfer }.forEach { update(it) } },
                        { CrashInDebug.with(TAG, it) }))
        // Removal has no scheduler switch and cancels on the thread that emits the removed
        // messages.
        disposables.add(imData.messagesRemoved
                .subscribe({ messages -> messages.forEach { cancel(it.id) } }, { CrashInDebug.with(TAG, it) }))
    }

    private fun update(message: InstantMessageData) {
        val status = MessageStatus.fromStatusId(message.status)
        val waiting = status.isIncomingFT() && status.isWaitingForUserPrompt()
        val running = status.isInProgress() || status.isOutgoingPending()
        // A state that is neither waiting for the user nor running means the transfer is over, so
        // its notification goes, as does a deleted message's.
        if (message.deleted || !(waiting || running)) {
            cancel(message.id)
            return
        }

        val data = FileTransferNotificationData(message.id, message.conversationId, fileName(message))
        data.status = message.status
        // Keeps the bar within 0 to 100. Example: 150 shows as 100 and -5 as 0.
        data.fileTransferProgress = message.fileTransferState.coerceIn(0, 100)
        // An unchanged status and progress returns early, so repeated update events do not repost
        // the same notification.
        if (shown[message.id]?.let { it.status == data.status && it.fileTransferProgress == data.fileTransferProgress } == true) return
        // Read before the put below, so it is true only for the first post of this message.
        val isNew = !shown.containsKey(message.id)
        shown[message.id] = data

        val id = notificationId(message.id)
        // The content intent opens the conversation. The per-message request code together with
        // FLAG_UPDATE_CURRENT keeps each notification's conversation extra.
        val open = Intent(appContext, ModuleClassFinder.instance.mainActivityClass)
        open.action = ACTION_OPEN_CONVERSATION
        open.putExtra(EXTRA_CONVERSATION_ID, message.conversationId)
        open.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP

        val builder = NotificationCompat.Builder(appContext, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_notify_file_transfer)
                .setColor(brandColors.colorBrandTint)
                .setCategory(Notification.CATEGORY_PROGRESS)
                .setContentText(data.text)
                .setWhen(message.modTime)
                .setOnlyAlertOnce(true)
                .setContentIntent(PendingIntent.getActivity(appContext, id, open,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))

        if (waiting) {
            builder.setContentTitle(appContext.getString(R.string.tIncomingFileFrom, message.remoteAddress))
                    .setCategory(Notification.CATEGORY_MESSAGE)
                    .setAutoCancel(true)
                    .addAction(R.drawable.ic_notification_decline, appContext.getString(R.string.tReject), actionIntent(ACTION_REJECT, message.id))
                    .addAction(R.drawable.ic_notification_answer, appContext.getString(R.string.tAccept), actionIntent(ACTION_ACCEPT, message.id))
            // Only the first post of an offer may alert: silent in Do Not Disturb, with sound and
            // vibration otherwise. Later posts set neither, and setOnlyAlertOnce keeps them quiet.
            if (isNew && NotificationMessagesHelper.isPresenceStatusDnd(ownPresenceManager, ownPresenceRepository)) {
                builder.setSilent(true)
            } else if (isNew) {
                NotificationMessagesHelper.setSoundAndVibration(builder, ownPresenceManager, appContext)
            }
        } else {
            // A running transfer is ongoing and silent. Its title depends on direction.
            val title = if (status.isIncomingFT()) R.string.tReceivingFile else R.string.tSendingFile
            builder.setContentTitle(appContext.getString(title))
                    .setOngoing(true)
                    .setSilent(true)
                    .setProgress(100, data.fileTransferProgress, status.isOutgoingPending())
        }

        NotificationHelper.postNotification(id, builder.build(), notificationManager)
        // Registered under the FileTransfer type, the type destroy cancels as a whole.
        NotificationHelper.addToActiveMap(ENotificationType.FileTransfer, id)
    }

    /**
     * Uses the last path segment, for example "b.pdf" from "/sdcard/x/b.pdf". It falls back to the
     * message text when there is no path or the name is blank.
     */
    private fun fileName(message: InstantMessageData): String =
            message.filePath?.let { File(it).name }?.takeIf { it.isNotBlank() } ?: message.message

    private fun actionIntent(action: String, messageId: Long): PendingIntent {
        val intent = Intent(appContext, ModuleClassFinder.instance.serviceClass)
        intent.action = action
        intent.putExtra(EXTRA_MESSAGE_ID, messageId)
        // Accept and Reject share the request code but differ in action, so Android keeps them as
        // two PendingIntents.
        return PendingIntent.getService(appContext, notificationId(messageId), intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /** Accept starts receiving the offered file, Reject turns it down; unknown messages are ignored. */
    fun handleAction(intent: Intent?) {
        val action = intent?.action ?: return
        if (action != ACTION_ACCEPT && action != ACTION_REJECT) return
        // A missing extra reads as -1, which finds no message and so takes the unknown-message
        // path.
        val messageId = intent.getLongExtra(EXTRA_MESSAGE_ID, -1L)
        // The result is wrapped in a list because an RxJava Observable cannot emit null. An empty
        // list stands for "not found".
        disposables.add(Observable.fromCallable { imData.getMessageById(messageId)?.let { listOf(it) } ?: emptyList() }
                .subscribeOn(Schedulers.io())
                .subscribe({ found ->
                    val message = found.firstOrNull()
                    if (message == null) {
                        Log.w(TAG, "handleAction: $action for unknown message $messageId")
                        // A message that no longer exists gets its notification removed, since it
                        // has nothing to act on.
                        cancel(messageId)
                        return@subscribe
                    }
                    val item = MessageListItemData(message)
                    if (action == ACTION_ACCEPT) {
                        // Accept leaves the notification in place; it stays until update or cancel
                        // changes or removes it.
                        chatApi.acceptMessage(item)
                    } else {
                        chatApi.rejectMessage(item)
                        cancel(messageId)
                    }
                }, { CrashInDebug.with(TAG, it) }))
    }

    /**
     * Works whether or not the id is in shown. Removing it from the map first means a later event
     * for the same message counts as new again.
     */
    private fun cancel(messageId: Long) {
        shown.remove(messageId)
        NotificationHelper.cancelNotifications(notificationId(messageId), ENotificationType.FileTransfer, notificationManager)
    }

    fun destroy() {
        // The observer is detached first, so no failed-delivery callback can cancel entries while
        // shown is being cleared.
        chatApi.detachObserver(chatApiObserver)
        disposables.dispose()
        NotificationHelper.cancelNotifications(ENotificationType.FileTransfer, notificationManager)
        shown.clear()
    }

    companion object {
        private const val TAG = "NotificationFileTransfer"
        const val CHANNEL_ID = "file_transfer_channel_id"
        const val ACTION_ACCEPT = "NOTIFICATION_ACCEPT_FILE_TRANSFER"
        const val ACTION_REJECT = "NOTIFICATION_REJECT_FILE_TRANSFER"
        const val ACTION_OPEN_CONVERSATION = "NOTIFICATION_UNREAD_IM"
        const val EXTRA_MESSAGE_ID = "NOTIFICATION_EXTRA_FT_MESSAGE_ID"
        const val EXTRA_CONVERSATION_ID = "NOTIFICATION_EXTRA_IM_SESSION_KEY"

        /** Transfer notifications use the message id, in a range apart from the others. */
        private const val ID_BASE = 0x400000
        /**
         * floorMod never returns a negative, so every id lands between 0x400000 and 0x4FFFFF.
         * Example: message 5 gives 0x400005, and message -1 gives 0x4FFFFF.
         */
        private fun notificationId(messageId: Long): Int = ID_BASE + Math.floorMod(messageId, 0x100000L).toInt()
    }
}
