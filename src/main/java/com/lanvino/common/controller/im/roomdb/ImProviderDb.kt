/*
 * Room database at schema version 6 holding the ChatRoom and Message entities, with one DAO per
 * entity. The converter classes named here apply to every entity and DAO in it.
 */
package com.lanvino.common.controller.im.roomdb

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatTypeConverters
import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.im.roomdb.entities.MessageTypeConverters

@Database(
        version = 6, entities = [ChatRoom::class, Message::class])
@TypeConverters(ChatTypeConverters::class, MessageTypeConverters::class)
abstract class ImProviderDb : RoomDatabase() {
    abstract val messageDao: MessageDao
    abstract val chatRoomDao: ChatRoomDao
}
