/*
 * Stores MessageReadState as its ordinal, so reordering the constants changes what stored values
 * mean.
 */
package com.lanvino.common.controller.im.roomdb.entities

import androidx.room.TypeConverter

class MessageTypeConverters {
    @TypeConverter
    fun toChatRoomState(state: Int): MessageReadState {
        return MessageReadState.values()[state]
    }

    @TypeConverter
    fun toStateString(state: MessageReadState): Int {
        return state.ordinal
    }
}
