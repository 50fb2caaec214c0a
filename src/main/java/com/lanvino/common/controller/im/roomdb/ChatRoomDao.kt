/*
 * Room DAO for the rooms table and for unread-message lookups by chat. The async queries return
 * RxJava Single or Flowable. The blocking ones return plain values or nullable rows, and Room
 * expects those calls to run off the main thread.
 */
package com.lanvino.common.controller.im.roomdb

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.roomdb.entities.Message

import io.reactivex.Flowable
import io.reactivex.Single

@Dao
interface ChatRoomDao {

    /**
     * Unread here means read = 0 with a status other than 2 or 3, and rows with chatId 0 are
     * skipped.
     */
    @Query("SELECT * FROM messages WHERE chatId != 0 and chatId = :chatId and read = 0 AND status NOT IN (2, 3)")
    fun getUnreadMessagesForChatRoom(chatId: Long): Single<List<Message>>

    @Query("SELECT * FROM messages where chatId != 0 and read = 0 AND status NOT IN (2, 3)")
    fun getUnreadMessagesAllChatRooms(): Single<List<Message>>

    @Query("SELECT * FROM messages where chatId != 0 and chatType IN (:types) and  read = 0 AND status NOT IN (2, 3)")
    fun getUnreadNotSwipedGroupChatMessages(types: ChatType): List<Message>

    @Query("SELECT * FROM messages WHERE chatId != 0 and read = 0 AND status NOT IN (2, 3)")
    fun getUnreadNotSwipedMessagesForChatRooms(): Single<List<Message>>

    /**
     * Unlike the queries above, this counts every read = 0 row of the chat whatever its status.
     */
    @Query("SELECT COUNT(*) FROM messages WHERE chatId = :chatId AND read = 0")
    fun getNumberOfUnreadMessagesForChatRoom(chatId: Long): Single<Int>

    /**
     * Returns null when no room has this id.
     */
    @Query("SELECT * FROM rooms WHERE id = :id")
    fun getRoom(id: Long): ChatRoom?

    @Query("SELECT COUNT(id) FROM rooms WHERE id = :id")
    fun getRoomExistsFlowable(id: Long): Flowable<Int>

    @Query("SELECT * from messages WHERE chatId = :chatId and status = 7")
    fun getMessagesForChatRoomWithPendingStatus(chatId: Long): List<Message>

    /**
     * Returns the row id of the inserted room.
     */
    @Insert
    fun insertRoom(chatRoom: ChatRoom): Long

    @Delete
    fun deleteRoom(chatRoom: ChatRoom): Int

    @Update
    fun updateChatRoom(chatRoom: ChatRoom)

    /**
     * Changes only modTime and leaves the rest of the row as it is. Nothing changes if no room has
     * the id.
     */
    @Query("UPDATE rooms SET modTime = :modTime WHERE id = :chatId")
    fun updateChatTime(modTime: Long, chatId: Long)

    @Query("SELECT * from rooms WHERE chatKey = :key")
    fun getRoomByRoomKey(key: String): ChatRoom?

    @Query("SELECT * FROM rooms WHERE name = :name")
    fun getRoomsByName(name: String): Flowable<List<ChatRoom>>

    /**
     * An empty list of types matches no rooms.
     */
    @Query("SELECT * FROM rooms where type IN (:roomTypes)")
    fun getAllRooms(roomTypes: List<Int>): Single<List<ChatRoom>>

    /**
     * Emits the whole table again each time Room sees the rooms table change.
     */
    @Query("SELECT * from rooms" )
    fun trackAllRoomChanges(): Flowable<List<ChatRoom>>
}
