package com.lanvino.common.controller.im.storiodb

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import io.reactivex.Flowable
import io.reactivex.Single

@Dao
interface InstantMessageDao {

    /**
     * REPLACE overwrites a row with the same primary key instead of failing, and the returned
     * value is the row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(item: InstantMessageData): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(item: List<InstantMessageData>): List<Long>

    @Delete
    fun delete(item: InstantMessageData): Int

    @Delete
    fun delete(items: List<InstantMessageData>): Int

    @Query("DELETE FROM iminstantmessage WHERE conversationId is :conversationId")
    fun deleteMessagesForConversation(conversationId: Long)

    @Update
    fun update(item: InstantMessageData): Int

    @Query("UPDATE iminstantmessage SET status = :readStatus WHERE conversationId = :conversationId AND status IN (:unreadStatus1, :unreadStatus2)")
    fun markMessagesInConversationRead(conversationId: Long, unreadStatus1: Int, unreadStatus2: Int, readStatus: Int)

    @Update
    fun update(item: List<InstantMessageData>): Int

    @Query("SELECT * FROM iminstantmessage WHERE _id is :id")
    fun getById(id: Long): InstantMessageData

    /**
     * Returns the newest matching row by time, or null when none match.
     */
    @Query("SELECT * FROM iminstantmessage WHERE conversationId is :conversationId and deleted is :deleted and status is not :status ORDER BY time DESC LIMIT 1")
    fun getLastMessageForConversation(conversationId: Long, deleted: Int, status: Int): InstantMessageData?

    @Query("SELECT * FROM iminstantmessage WHERE conversationId is :conversationId and status is not :status ORDER BY time DESC LIMIT 1")
    fun getLastMessageForConversationDeleteFlagExcluded(conversationId: Long, status: Int): InstantMessageData?

    @Query("SELECT * FROM iminstantmessage WHERE conversationId is :conversationId and deleted is :deleted ORDER BY time DESC LIMIT :quantity OFFSET :offset")
    fun getNMessageWithOffsetForConversation(conversationId: Long, deleted: Int, offset: Int, quantity: Int): List<InstantMessageData>

    /**
     * Room expands the array into the IN list, and an empty array matches no row.
     */
    @JvmSuppressWildcards
    @Query("SELECT * FROM iminstantmessage WHERE conversationId is :conversationId and status in (:statuses) and deleted is :deleted")
    fun getUnreadMessagesForConversation(conversationId: Long, statuses: IntArray, deleted: Int): List<InstantMessageData>

    @JvmSuppressWildcards
    @Query("SELECT COUNT(*) FROM iminstantmessage WHERE conversationId is :conversationId and status in (:statuses) and deleted is :deleted ")
    fun getNumberOfUnreadMessagesForConversation(conversationId: Long, statuses: IntArray, deleted: Int): Int

    @JvmSuppressWildcards
    @Query("SELECT * FROM iminstantmessage WHERE syncRev > 0 AND conversationId = :conversationId AND deleted = :deleted AND serverId != :serverId order by time ASC")
    fun getAllMessagesForConversationIsSync(conversationId: Long, deleted: Int, serverId: Int): List<InstantMessageData>

    /**
     * Counterpart of the query above: here serverId must be -1 instead of differing from a given
     * value.
     */
    @JvmSuppressWildcards
    @Query("SELECT * FROM iminstantmessage WHERE syncRev > 0 AND conversationId = :conversationId AND deleted = :deleted AND serverId = -1 order by time ASC")
    fun getAllMessagesForConversationIsNotSync(conversationId: Long, deleted: Int): List<InstantMessageData>

    /**
     * Several rows may share a serverId, and the lowest _id wins.
     */
    @Query("SELECT * FROM iminstantmessage WHERE serverId IS :serverId ORDER BY _id ASC LIMIT 1")
    fun getMessageByServerId(serverId: Long): InstantMessageData

    @Query("SELECT * FROM iminstantmessage WHERE externalId IS :externalId ORDER BY _id ASC LIMIT 1")
    fun getMessageByExternalId(externalId: String): InstantMessageData

    /**
     * Returns the latest row by _id, not by time, among undeleted status-1 rows whose serverId is
     * not -1.
     */
    @Query("SELECT * FROM iminstantmessage WHERE conversationId IS :conversationId AND serverId != -1 AND deleted = 0 AND status = 1 ORDER BY _id DESC LIMIT 1")
    fun getLatestSyncedMessageForConversation(conversationId: Long): InstantMessageData?

    @Query("SELECT DISTINCT im.conversationId FROM iminstantmessage im INNER JOIN im_conversation ic ON im.conversationId = ic._id WHERE status = :status AND type = :chatType")
    fun getAllGetAllConversationsWithMessageStatusAndType(status: Int, chatType: Int): List<Long>

    /**
     * A single status is bound to the IN clause, so this matches exactly that value.
     */
    @JvmSuppressWildcards
    @Query("SELECT * FROM iminstantmessage WHERE  conversationId = :conversationId  AND deleted = 0 AND status in (:status)  ORDER BY time")
    fun getAllMessagesForConversationWithStatus(conversationId: Long, status: Int): List<InstantMessageData>

    /**
     * IS NOT 0 also admits rows whose fileTransferState is NULL, and rows with time 0 are skipped.
     */
    @JvmSuppressWildcards
    @Query("SELECT * FROM iminstantmessage WHERE time != 0 AND status in (:statuses) AND fileTransferState IS NOT 0")
    fun getUnfinishedFileTransfers(statuses: IntArray): List<InstantMessageData>

    /**
     * Always yields 0, so only the emissions carry meaning.
     */
    @Query("SELECT COUNT(*) * 0 FROM iminstantmessage")
    fun trackAllMessageChanges(): Flowable<Int>

    @Transaction
    @JvmSuppressWildcards
    @Query("SELECT count(Distinct conversationId) FROM iminstantmessage App INNER JOIN im_conversation Con ON App.conversationId = Con._id WHERE Con.type in (:conversationTypes) AND App.status in (:statuses) GROUP BY App.conversationId")
    fun getFlowableThreadCountBy(conversationTypes: IntArray, statuses: IntArray): Flowable<Int>

    @Transaction
    @JvmSuppressWildcards
    @Query("SELECT count(*) FROM iminstantmessage App INNER JOIN im_conversation Con ON App.conversationId = Con._id WHERE Con.type in (:conversationTypes) AND App.status in (:statuses) AND App.deleted = :deleted GROUP BY App.conversationId")
    fun getNumberOfMessages(conversationTypes: IntArray, statuses: IntArray, deleted: Int): Int

    /**
     * GROUP BY returns one message row per conversation, and SQLite does not fix which row of the
     * group it is.
     */
    @Transaction
    @JvmSuppressWildcards
    @Query("SELECT App.* FROM iminstantmessage App INNER JOIN im_conversation Con ON App.conversationId = Con._id WHERE App.status in (:statuses) AND App.deleted = :deleted GROUP BY App.conversationId")
    fun getUnreadMessages(statuses: IntArray, deleted: Int): Single<List<InstantMessageData>>

    /**
     * Returns one row per conversation, sorted newest time first. Unlike the query above there is
     * no join, so messages without a conversation row are included.
     */
    @Transaction
    @JvmSuppressWildcards
    @Query("SELECT * FROM iminstantmessage WHERE status in (:statuses) AND deleted = :deleted AND swiped IS :swiped GROUP BY conversationId ORDER BY time DESC")
    fun getUnreadMessagesNotSwiped(statuses: IntArray, swiped: Int, deleted: Int): Single<List<InstantMessageData>>

    /**
     * Filters by conversation type through the join and by swiped, but not by deleted.
     */
    @Transaction
    @JvmSuppressWildcards
    @Query("SELECT App.* FROM iminstantmessage App INNER JOIN im_conversation Con  ON App.conversationId = Con._id WHERE Con.type in (:conversationTypes) AND App.status in (:statuses) and App.swiped IS :swiped GROUP BY App.conversationId ORDER BY App.time DESC")
    fun getUnreadIMsNotSwiped(conversationTypes: IntArray, statuses: IntArray, swiped: Int): Single<List<InstantMessageData>>
}
