/*
 * Room data access interface for the im_conversation table: inserts that replace on conflict,
 * update and delete by entity, and lookups by id, chat type, remote key, participants and account.
 * Type-filtered lists come newest first by modTime. trackAllConversationChanges gives a stream
 * that emits whenever the table changes.
 */
package com.lanvino.common.controller.im.storiodb

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import io.reactivex.Flowable

@Dao
interface ImConversationDao {

    /**
     * REPLACE means a row with a clashing key is removed and the new one written; the returned
     * Long is the row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(imConversationData: ImConversationData): Long

    @Update
    fun update(item: ImConversationData): Int

    @Delete
    fun delete(item: ImConversationData): Int

    @Query("SELECT * FROM im_conversation")
    fun getAll(): List<ImConversationData>

    /**
     * IS compares like = but also matches when both sides are NULL.
     */
    @Query("SELECT * FROM im_conversation WHERE _id is :id")
    fun getById(id: Long): ImConversationData

    @JvmSuppressWildcards
    @Query("SELECT * FROM im_conversation WHERE type = :type ORDER BY modTime DESC")
    fun getAllConversationsByType(type: Int): List<ImConversationData>

    @JvmSuppressWildcards
    @Query("SELECT * FROM im_conversation WHERE type in (:chatTypeId1, :chatTypeId2) ORDER BY modTime DESC")
    fun getAllImConversationsByModTime(chatTypeId1: Int, chatTypeId2: Int): List<ImConversationData>

    /**
     * Runs the same SQL as getAllImConversationsByModTime; only the chat type ids passed in
     * differ.
     */
    @Query("SELECT * FROM im_conversation WHERE type in (:chatTypeId1, :chatTypeId2) ORDER BY modTime DESC")
    fun getAllSmsConversationsByModTime(chatTypeId1: Int, chatTypeId2: Int): List<ImConversationData>

    @Query("SELECT * FROM im_conversation WHERE remote_key IS :remoteKey AND type = :sessionType")
    fun getConversationByRemoteKeyAndType(remoteKey: String, sessionType: Int): ImConversationData

    /**
     * LIMIT 1 picks one row when several conversations share the same participants string.
     */
    @Query("SELECT * FROM im_conversation WHERE participants = :participants LIMIT 1")
    fun getConversationByParticipants(participants: String): ImConversationData

    @Query("SELECT * FROM im_conversation WHERE account_id IS :accountId")
    fun getConversationsByAccount(accountId: String): List<ImConversationData>

    /**
     * The count is multiplied by zero, so every emission is 0; the value is meaningless and only
     * the re-emission Room triggers on table changes matters.
     */
    @Query("SELECT COUNT(*) * 0 FROM im_conversation")
    fun trackAllConversationChanges(): Flowable<Int>
}
