/*
 * Room DAO for the messages table. It covers lookups by id, external id and chat, paging,
 * last-message queries, unread counts and read marking. Async reads return RxJava Maybe, Single or
 * Flowable, and the rest run blocking on the caller's thread.
 */
package com.lanvino.common.controller.im.roomdb

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

import com.lanvino.common.controller.im.roomdb.entities.Message

import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Single

@Dao
interface MessageDao {

    /**
     * Completes empty when no row has the id.
     */
    @Query("SELECT * FROM messages WHERE id = :id")
    fun getMessageById(id: Long): Maybe<Message>

    /**
     * Every message of one chat, oldest first.
     */
    @Query("SELECT * FROM messages WHERE chatId = :chatId ORDER BY creationTime")
    fun getAllMessagesForChat(chatId: Long): Single<List<Message>>

    /**
     * Returns null when absent. externalId has a unique index from step 4→5, so at most one row
     * matches.
     */
    @Query("SELECT * FROM messages where externalId = :externalId")
    fun getMessageByExternalId(externalId: String): Message?

    @Insert
    fun insertMessage(message: Message): Long

    /**
     * Matches rows by primary key and returns how many rows changed.
     */
    @Update
    fun updateMessages(message: List<Message>): Int

    /**
     * Returns how many rows were removed; ids with no row add nothing to the count.
     */
    @Delete
    fun deleteMessages(message: List<Message>): Int

    @Query("DELETE FROM Messages WHERE chatId = :id and chatType = :chatType")
    fun deleteMessagesForChat(id: Long, chatType: Int)

    @Query("DELETE FROM Messages WHERE chatId = :id")
    fun deleteAllMessagesForRoom(id:Long): Int

    /**
     * SQLite reads LIMIT a,b with the offset first, so offset 20 and limit 10 return the 21st to
     * 30th oldest messages.
     */
    @Query("SELECT * FROM Messages WHERE chatId = :chatId ORDER BY creationTime LIMIT :offset,:limit ")
    fun getNMessageWithOffsetForChat(chatId: Long, offset: Int, limit: Int): Single<List<Message>>

    /**
     * SQLite fills the bare columns from the row holding MAX(creationTime). With chatType fixed,
     * GROUP BY yields one group, so the result is the newest message or null.
     */
    @Query("SELECT *, MAX(creationTime) FROM Messages WHERE chatId = :chatId AND chatType = :chatType GROUP BY chatType")
    fun getLastMessageForChat(chatId: Long, chatType: Int): Message?

    @Query("SELECT * FROM Messages WHERE chatId = :chatId AND chatType = :chatType AND status <> :localMessageStatus ORDER BY creationTime DESC LIMIT 1")
    fun getLastNotLocalMessageForChatRoom(chatId: Long, chatType: Int, localMessageStatus: Int): Maybe<Message>

    /**
     * Ignores chatType, unlike the chat queries above, and completes empty for a room with no
     * messages.
     */
    @Query("SELECT * FROM Messages WHERE chatId = :chatId ORDER by creationTime DESC LIMIT 1")
    fun getLastMessageForRoom(chatId: Long): Maybe<Message>

    /**
     * Picks by modificationTime rather than creationTime, and looks only at rows with chatType 1.
     */
    @Query("SELECT *, MAX(modificationTime) FROM Messages WHERE chatId = :conversationId AND chatType = 1 GROUP BY chatType")
    fun getLastMessageForConversation(conversationId: Long): Message?

    @Query("SELECT COUNT(*) FROM messages WHERE chatId = :conversationId AND read = 0  and status NOT IN (2, 3)")
    fun getNumberOfUnreadMessagesForConversation(conversationId: Long): Int

    /**
     * Counts across all chats except chatId 0, using the same read and status filter as the
     * per-conversation count.
     */
    @Query("SELECT COUNT(*) FROM messages WHERE chatId <>0 AND read = 0  and status NOT IN (2, 3)")
    fun getCountOfUnreadMessages(): Int

    @Query("SELECT * FROM messages where id in (:messageIds)")
    fun getMessagesWithIds(messageIds: List<Long>): Single<List<Message>>

    /**
     * An empty id list updates nothing.
     */
    @Query("UPDATE messages set read = 1 WHERE id in (:messageIds)")
    fun markRead(messageIds: List<Long>)

    @Query("update messages set read = 1 where chatId = :chatId")
    fun markReadChat(chatId: Long): Int

     /**
      * A chat counts once if any of its messages has a read value in the list. For example, [0]
      * counts chats with at least one unread row.
      */
     @Query("SELECT COUNT(DISTINCT chatId)"+
                    " FROM messages"+
                    " WHERE chatType = :chatType"+
                    " AND chatId <> 0"+
                    " AND read IN (:statusesArray)")
    fun getThreadCountBy( chatType:Int, statusesArray: List<Int>): Flowable<Int>

    @Query("SELECT COUNT(*) FROM messages WHERE chatId = :chatKey and status not in (:statusesArray)")
    fun getFlowableMessageCountBy( chatKey: String, statusesArray: List<Int>): Flowable<Int>

    /**
     * Emits the whole table again on every change to messages, so each emission grows with the
     * table.
     */
    @Query("SELECT * from messages")
    fun trackAllMessageChanges(): Flowable<List<Message>>
}
