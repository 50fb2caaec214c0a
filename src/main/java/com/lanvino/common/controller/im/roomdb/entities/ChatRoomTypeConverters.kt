/*
 * Maps chat room entity fields to and from Room column values. Passwords are stored encrypted
 * through SettingsStringEncoder. State, notification level and anonymous mode are stored as enum
 * names. Jids are stored as their full Jid string. Participant sets are stored as their serialized
 * key string. Each pair of converters must stay inverse, so reading back a stored row rebuilds the
 * same value.
 */
package com.lanvino.common.controller.im.roomdb.entities

import androidx.room.TypeConverter
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.controller.settings.core.utils.SettingsStringEncoder
import com.lanvino.common.util.im.ParticipantsSet

class ChatRoomTypeConverters {
    @TypeConverter
    fun toEncryptedPassword(plain: ChatRoomPassword): String {
        // An empty password is stored as an empty string without encryption, and a null result
        // from encryption is stored as an empty string too.
        return when {
            plain.plainPassword.isEmpty() -> ""
            else -> SettingsStringEncoder.encrypt(plain.plainPassword ?: "") ?: ""
        }
    }

    @TypeConverter
    fun toPlainPassword(encrypted: String): ChatRoomPassword {
        // An empty column gives an empty password, and a failed decryption (null) also gives an
        // empty password, so the two cannot be told apart.
        return when {
            encrypted.isEmpty() -> ChatRoomPassword("")
            else -> ChatRoomPassword(SettingsStringEncoder.decrypt(encrypted) ?: "")
        }
    }

    @TypeConverter
    fun toParticipantsSet(participants: String): ParticipantsSet {
        return ParticipantsSet(participants)
    }

    @TypeConverter
    fun toParticipantsString(participantsSet: ParticipantsSet): String {
        return participantsSet.serializedParticipantKeys
    }

    @TypeConverter
    fun toChatRoomState(string: String): ChatRoomState {
        // valueOf throws IllegalArgumentException on an unknown name, so renaming an enum constant
        // breaks reading rows that are already stored.
        return ChatRoomState.valueOf(string)
    }

    @TypeConverter
    fun toStateString(state: ChatRoomState): String {
        return state.name
    }

    @TypeConverter
    fun toChatRoomNotificationsLevel(string: String): ChatRoomNotificationLevel {
        return ChatRoomNotificationLevel.valueOf(string)
    }

    @TypeConverter
    fun toChatRoomNotificationLevelString(level: ChatRoomNotificationLevel): String {
        return level.name
    }

    @TypeConverter
    fun toJid(string: String): Jid {
        return Jid.fromString(string)
    }

    @TypeConverter
    fun toString(jid: Jid): String {
        return jid.fullJid
    }

    @TypeConverter
    fun toChatRoomAnonymousMode(string: String): ChatRoomAnonymousMode? {
        return string.let { ChatRoomAnonymousMode.valueOf(it) }
    }

    @TypeConverter
    fun toChatRoomAnonymousModeString(mode: ChatRoomAnonymousMode): String? {
        return mode.name
    }
}
