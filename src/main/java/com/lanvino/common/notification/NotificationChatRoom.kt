package com.lanvino.common.notification

import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationManagerCompat

import com.lanvino.common.R
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.contacts.buddy.XmppBuddyNameFormatter
import com.lanvino.common.controller.im.ChatApi
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomNotificationLevel
import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.im.roomdb.entities.MessageReadState
import com.lanvino.common.controller.im.util.ImHelper
import com.lanvino.common.controller.notifications.NotificationParams.ENotificationType
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.presence.OwnPresenceManager
import com.lanvino.common.controller.presence.OwnPresenceRepository
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.uiframework.branding.BrandColors
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable

import java.util.concurrent.Executor

/**
 * The chat room side of the message notifications. NotificationMessages posts a room's unread
 * messages (under the room's id from NotificationHelper.generateNotificationId, type UnreadIM);
 * this class marks a room read from its notification's button, and removes a room's notification
 * once nothing in it is left to notify: its messages were read elsewhere, the room was muted or
 * it is gone.
 */
class NotificationChatRoom(private val appContext: Context,
                           private val settings: Settings,
                           private val accounts: IAccounts,
                           private val notificationManager: NotificationManagerCompat,
                           private val ownPresenceManager: OwnPresenceManager,
                           private val ownPresenceRepository: OwnPresenceRepository,
                           private val chatApi: ChatApi,
                           private val imData: ImData,
                           private val brandColors: BrandColors,
                           private val imExecutorService: Executor,
                           private val phoneController: PhoneController,
                           private val xmppBuddies: XmppBuddies,
                           private val xmppBuddyNameFormatter: Observable<XmppBuddyNameFormatter>) {

    private val disposables = CompositeDisposable()

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The group is NotificationMessages' one; creating it again only renames it.
            notificationManager.createNotificationChannelGroup(NotificationChannelGroup(MESSAGING_GROUP_ID,
                    appContext.getString(R.string.tNotificationChannelGroupMessages)))
            val channel = NotificationChannel(CHANNEL_ID,
                    appContext.getString(R.string.tNotificationChannelChatRoomsTitle),
                    NotificationManager.IMPORTANCE_HIGH)
            channel.group = MESSAGING_GROUP_ID
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Follows the rooms' message changes from now on (again from scratch when run again) and
     * drops the notification of every changed room that has nothing left to notify.
     */
    fun setupNotification() {
        disposables.clear()
        disposables.add(imData.chatRepo.observableMessagesChanged
                .map { messages -> messages.map { it.chatId }.toSet() }
                .subscribe({ roomIds -> imExecutorService.execute { roomIds.forEach { checkRoom(it) } } },
                        { CrashInDebug.with(TAG, it) }))
    }

    private fun checkRoom(roomId: Long) {
        val room = imData.chatRepo.getChatRoom(roomId)
        val nothingToNotify = room == null ||
                room.notificationsLevel == ChatRoomNotificationLevel.MUTE ||
                !settings.getBool(ESetting.NotificationsIMEnabled) ||
                imData.chatRepo.getUnreadMessagesForChatRoom(roomId).blockingGet()
                        .none { it.readState == MessageReadState.UNREAD_NOT_SWIPED }
        if (nothingToNotify) cancelRoom(roomId)
    }

    /** The room's Mark as read button: its messages become read and its notification goes. */
    fun handleAction(intent: Intent?) {
        if (intent?.action != ACTION_MARK_AS_READ) return
        val roomId = intent.getLongExtra(EXTRA_MARK_AS_READ, 0L)
        if (roomId <= 0L) return
        imExecutorService.execute {
            imData.chatRepo.markReadChatRoom(roomId)
            Log.d(TAG, "handleAction: room $roomId marked read")
            cancelRoom(roomId)
        }
    }

    /** Cancels the room's notification, and the IM summary once no other IM notification is left. */
    private fun cancelRoom(roomId: Long) {
        val id = NotificationHelper.generateNotificationId(roomId)
        val active = NotificationHelper.mActiveNotificationsMap[ENotificationType.UnreadIM]
        if (active == null || !active.contains(id)) return
        NotificationHelper.cancelNotifications(id, ENotificationType.UnreadIM, notificationManager)
        if (active.none { it != NotificationId.GROUP_SUMMARY_ID_IM }) {
            NotificationHelper.cancelNotifications(NotificationId.GROUP_SUMMARY_ID_IM, ENotificationType.UnreadIM, notificationManager)
        }
    }

    fun destroy() {
        disposables.dispose()
    }

    companion object {
        private const val TAG = "NotificationChatRoom"
        const val CHANNEL_ID = "chat_room_channel_id"
        private const val MESSAGING_GROUP_ID = "MESSAGING_GROUP_ID"
        const val ACTION_MARK_AS_READ = "NOTIFICATION_MARK_AS_READ_CHATROOM"
        const val EXTRA_MARK_AS_READ = "NOTIFICATION_MARK_AS_READ_EXTRA"

        /**
         * The notification data of unread room messages, one entry per message id (a message
         * reported twice is kept once). Local room notices (joined, left, invited) get their
         * readable text.
         */
        @JvmStatic
        fun mapMessagesWithUniqueData(messages: List<Message>?, context: Context): List<MessageNotificationData> {
            if (messages == null) return emptyList()
            return messages.distinctBy { it.id }.map { message ->
                val text = if (message.isLocal()) ImHelper.formatLocalMessage(context, message.text) else message.text
                MessageNotificationData(message.id, true, text).apply {
                    conversationId = message.chatId
                    remoteAddress = message.remoteAddress
                    time = message.modificationTime
                    status = message.status
                }
            }
        }
    }
}
