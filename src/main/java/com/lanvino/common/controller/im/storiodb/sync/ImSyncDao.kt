package com.lanvino.common.controller.im.storiodb.sync

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData

/**
 * Remote-sync requests waiting to be sent (table sync_requests), one per record and request type.
 */
@Dao
interface ImSyncDao {
    /** Returns the id of the stored request. */
    @Insert
    fun add(request: SyncRequestEntity): Long

    @Delete
    fun delete(request: SyncRequestEntity): Int

    @Delete
    fun delete(requests: List<SyncRequestEntity>): Int

    /** The request of this kind still pending for the record, or null. */
    @Query("SELECT * FROM sync_requests WHERE record_id = :recordId AND request_type = :requestType AND record_type = :recordType LIMIT 1")
    fun getPendingRequest(recordId: Long, requestType: RequestType, recordType: RecordType): SyncRequestEntity?

    @Query("SELECT * FROM sync_requests WHERE record_type = :recordType AND record_id IN (SELECT _id FROM iminstantmessage WHERE conversationId = :conversationId)")
    fun getPendingRequestsForConversation(conversationId: Long, recordType: RecordType): List<SyncRequestEntity>

    @Query("SELECT * FROM iminstantmessage WHERE _id IN (:ids)")
    fun getMessagesWithIds(ids: List<Long>): List<InstantMessageData>

    @Update
    fun update(requests: List<SyncRequestEntity>): Int

    /** The requests not sent yet (or sent and turned down), oldest first. */
    @Query("SELECT * FROM sync_requests WHERE request_id = -1 ORDER BY id")
    fun getUnsentRequests(): List<SyncRequestEntity>

    @Query("SELECT * FROM sync_requests WHERE id = :id")
    fun getById(id: Long): SyncRequestEntity?

    /** The requests sent in the request the server answered with this id. */
    @Query("SELECT * FROM sync_requests WHERE request_id = :requestId")
    fun getByRequestId(requestId: Long): List<SyncRequestEntity>

    /** The pending requests about messages of the conversation, each with its message. */
    fun getAllPendingImRequestsByConversation(conversationId: Long): List<ImSyncEntMerge> {
        val requests = getPendingRequestsForConversation(conversationId, RecordType.IM)
        val messages = getMessagesWithIds(requests.map { it.recordId }).associateBy { it.id }
        return requests.mapNotNull { request ->
            messages[request.recordId]?.let { message ->
                ImSyncEntMerge().apply {
                    im = message
                    requset = request
                }
            }
        }
    }
}
