package com.lanvino.common.notification

import android.content.Context
import android.media.AudioManager
import android.media.RingtoneManager
import android.os.Build

import androidx.core.app.NotificationCompat

import com.lanvino.common.controller.presence.EPresenceStatus
import com.lanvino.common.controller.presence.OwnPresenceManager
import com.lanvino.common.controller.presence.OwnPresenceRepository
import com.lanvino.common.uireusable.datatypes.ConversationListItemData

/**
 * What the message notifications share: the title of a conversation, whether the user is in Do
 * Not Disturb, and the sound and vibration of a new message.
 */
object NotificationMessagesHelper {
    private val VIBRATION_PATTERN = longArrayOf(0, 250, 250, 250)

    /**
     * The name shown for a conversation: its resolved display name, else the chat room's name,
     * else the conversation's own name or its participants.
     */
    @JvmStatic
    fun getDisplayName(conversationData: ConversationListItemData): String {
        if (conversationData.displayName.isNotBlank()) return conversationData.displayName
        conversationData.getChatRoom()?.let { room ->
            return room.name.ifBlank { room.jid }
        }
        val imConversation = conversationData.imConversationData ?: return ""
        return imConversation.displayName.ifBlank { imConversation.participants }
    }

    /**
     * True when the user's presence is Do Not Disturb, either the one in force now or the one
     * saved for the next start.
     */
    @JvmStatic
    fun isPresenceStatusDnd(ownPresenceManager: OwnPresenceManager, ownPresenceRepository: OwnPresenceRepository): Boolean {
        if (ownPresenceManager.getPresence().status == EPresenceStatus.DoNotDisturb) return true
        return ownPresenceRepository.presenceFromSettings.asNullable()?.status == EPresenceStatus.DoNotDisturb
    }

    /**
     * Before Android 8.0 the notification itself carries sound and vibration: none in Do Not
     * Disturb, vibration only when the ringer is on vibrate, both otherwise. From 8.0 on the
     * channel decides, so only the alert-once flag is cleared.
     */
    @JvmStatic
    fun setSoundAndVibration(builder: NotificationCompat.Builder, ownPresenceManager: OwnPresenceManager, context: Context) {
        builder.setOnlyAlertOnce(false)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) return

        if (ownPresenceManager.getPresence().status == EPresenceStatus.DoNotDisturb) {
            builder.setSound(null)
            builder.setVibrate(null)
            return
        }
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager?
        when (audioManager?.ringerMode) {
            AudioManager.RINGER_MODE_SILENT -> builder.setSound(null)
            AudioManager.RINGER_MODE_VIBRATE -> builder.setVibrate(VIBRATION_PATTERN)
            else -> {
                builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                builder.setVibrate(VIBRATION_PATTERN)
            }
        }
    }
}
