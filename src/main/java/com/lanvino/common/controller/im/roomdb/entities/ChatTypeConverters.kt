/*
 * Maps chat type ids and Jid sets to Room columns. A set is stored as full Jids joined by "||".
 */
package com.lanvino.common.controller.im.roomdb.entities

import androidx.room.TypeConverter
import com.lanvino.common.controller.im.v2.Jid

class ChatTypeConverters {
    @TypeConverter
    fun toChatType(typeId: Int): ChatType {
        // An unknown id maps to INVALID instead of throwing.
        return ChatType.values().firstOrNull { it.typeId == typeId } ?: ChatType.INVALID
    }

    @TypeConverter
    fun toChatTypeId(chatType: ChatType): Int {
        return chatType.typeId
    }

    @TypeConverter
    fun toJidSet(serialized: String): HashSet<Jid> {
        // Without this check, splitting an empty string would give one empty Jid.
        if (serialized.isEmpty()) return HashSet()
        return serialized.split( "||").map { Jid.fromString(it) }.toHashSet()
    }

    @TypeConverter
    fun toString(set: HashSet<Jid>): String {
        return set.map { it.fullJid }.joinToString("||")
    }
}
