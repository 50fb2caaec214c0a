package com.lanvino.common.notification

import android.app.Notification
import android.content.Context

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.lanvino.common.R
import com.lanvino.common.controller.notifications.NotificationParams.ENotificationType
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.util.Log

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Posts and cancels the app's notifications and keeps, per notification type, the ids that are
 * showing, so that a whole type (or everything) can be cancelled at once.
 */
object NotificationHelper {
    private const val TAG = "NotificationHelper"

    /**
     * Generated ids live in ranges of their own, above the enum ordinals and call reminder ids
     * (below 1023) and away from the negative summary ids of NotificationId.
     */
    private const val ID_RANGE = 0x100000L
    private const val CONVERSATION_ID_BASE = 0x100000
    private const val CHAT_ROOM_ID_BASE = 0x200000
    private const val BRIA_API_ID_BASE = 0x300000
    private const val BRIA_API_ID_COUNT = 0x10000

    private const val LIGHTS_ON_MS = 500
    private const val LIGHTS_OFF_MS = 2000

    private val briaApiCounter = AtomicInteger(0)

    /** Ids of the notifications showing now, per type. */
    @JvmField
    val mActiveNotificationsMap: ConcurrentHashMap<ENotificationType, MutableSet<Int>> = ConcurrentHashMap()

    /** Records that notification [id] of [type] is showing. */
    @JvmStatic
    fun addToActiveMap(type: ENotificationType, id: Int) {
        mActiveNotificationsMap.getOrPut(type) { ConcurrentHashMap.newKeySet() }.add(id)
    }

    /**
     * Shows [notification] under [id], replacing one shown under the same id. Nothing is shown
     * when the user blocked the app's notifications.
     */
    @JvmStatic
    fun postNotification(id: Int, notification: Notification, notificationManager: NotificationManagerCompat) {
        if (!notificationManager.areNotificationsEnabled()) {
            Log.w(TAG, "postNotification: notifications are blocked, id $id not shown")
            return
        }
        try {
            notificationManager.notify(id, notification)
        } catch (e: SecurityException) {
            Log.e(TAG, "postNotification: not allowed to post id $id", e)
        }
    }

    /** Cancels notification [id]; the active map is left to the caller. */
    @JvmStatic
    fun cancelNotification(id: Int, notificationManager: NotificationManagerCompat) {
        notificationManager.cancel(id)
    }

    /** Cancels notification [id] and forgets it under [type]. */
    @JvmStatic
    fun cancelNotifications(id: Int, type: ENotificationType, notificationManager: NotificationManagerCompat) {
        notificationManager.cancel(id)
        mActiveNotificationsMap[type]?.remove(id)
    }

    /** Cancels every notification recorded under [type]. */
    @JvmStatic
    fun cancelNotifications(type: ENotificationType, notificationManager: NotificationManagerCompat) {
        val ids = mActiveNotificationsMap.remove(type) ?: return
        ids.forEach { notificationManager.cancel(it) }
    }

    /**
     * Cancels every recorded notification but the ongoing status, which belongs to the running
     * service and has a setting of its own.
     */
    @JvmStatic
    fun cancelNotifications(notificationManager: NotificationManagerCompat) {
        ENotificationType.values()
            .filter { it != ENotificationType.Ongoing }
            .forEach { cancelNotifications(it, notificationManager) }
    }

    /** The id of a one-to-one conversation's notification; the same conversation, the same id. */
    @JvmStatic
    fun generateNotificationId(conversationId: Long): Int =
        CONVERSATION_ID_BASE + Math.floorMod(conversationId, ID_RANGE).toInt()

    /** The id of a chat room's notification, in a range apart from the conversations'. */
    @JvmStatic
    fun generateChatRoomNotificationId(conversationId: Long): Int =
        CHAT_ROOM_ID_BASE + Math.floorMod(conversationId, ID_RANGE).toInt()

    /** A new id for each API access request, so that several requests show side by side. */
    @JvmStatic
    fun getBriaApiSecurityNotificationId(): Int =
        BRIA_API_ID_BASE + Math.floorMod(briaApiCounter.getAndIncrement(), BRIA_API_ID_COUNT)

    /**
     * Blinks the notification light in the brand tint (the default tint when the setting is not
     * a colour). Channels decide this from Android 8.0 on.
     */
    @JvmStatic
    fun setLightsOn(builder: NotificationCompat.Builder, settings: ISettingsReader<ESetting>, context: Context) {
        var color = Coloring.decodeColor(settings.getStr(ESetting.ColorBrandTint))
        if (color == android.graphics.Color.TRANSPARENT) {
            color = ContextCompat.getColor(context, R.color.DefColorBrandTint)
        }
        builder.setLights(color, LIGHTS_ON_MS, LIGHTS_OFF_MS)
    }
}
