package com.lanvino.common.controller.im.roomdb

import androidx.room.Database
import androidx.room.RoomDatabase

import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.Message

/**
 * A file at an older version reaches 6 only through the MIGRATION_x_y steps in ImProviderDbKt.
 */
@Database(
        version = 6, entities = [ChatRoom::class, Message::class])
abstract class ImProviderDb : RoomDatabase() {
    abstract fun getMessageDao(): MessageDao
    abstract fun getChatRoomDao(): ChatRoomDao
}
