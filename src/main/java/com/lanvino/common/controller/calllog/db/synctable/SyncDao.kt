package com.lanvino.common.controller.calllog.db.synctable

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.lanvino.common.controller.calllog.db.CallLogsSync
import io.reactivex.Maybe
import io.reactivex.Single

/**
 * The queue of remote sync requests (remote_sync_requests). Inserting a request for a calllog id
 * that does not exist fails with a constraint error.
 */
@Dao
interface SyncDao {
    @Insert(entity = CallLogsSync::class)
    fun put(item: SyncEntity): Long

    @Insert(entity = CallLogsSync::class)
    fun put(items: List<SyncEntity>): List<Long>

    @Update(entity = CallLogsSync::class)
    fun update(items: List<SyncEntity>): Int

    @Delete(entity = CallLogsSync::class)
    fun delete(item: SyncEntity): Int

    @Query("DELETE FROM remote_sync_requests WHERE call_log_id = :callLogId AND `action` = :action")
    fun deleteBy(callLogId: Long, action: Action): Int

    @Query("DELETE FROM remote_sync_requests WHERE request_id = :requestId")
    fun deleteByReqeustId(requestId: Long): Int

    /** Removes the entry's requests of this action that are not in flight (request id 0 or below). */
    @Query("DELETE FROM remote_sync_requests WHERE call_log_id = :callLogId AND `action` = :action AND request_id <= 0")
    fun deletePendingBy(callLogId: Long, action: Action): Int

    @Query("DELETE FROM remote_sync_requests WHERE call_log_id IN (:callLogIds) AND `action` = :action AND request_id <= 0")
    fun deletePendingBy(callLogIds: List<Long>, action: Action): Int

    @Query("SELECT * FROM remote_sync_requests WHERE request_id = :requestId")
    fun getByRequestId(requestId: Long): Single<List<SyncEntity>>

    /** Every request of the owner's entries (deleted ones included), oldest request first. */
    @Query("SELECT * FROM remote_sync_requests INNER JOIN calllog ON calllog.id = remote_sync_requests.call_log_id " +
            "WHERE calllog.provisioningUser = :owner ORDER BY remote_sync_requests.sync_id")
    fun getAllJoinedItemsBy(owner: String): Single<List<CallLogSyncReq>>

    @Query("SELECT * FROM remote_sync_requests INNER JOIN calllog ON calllog.id = remote_sync_requests.call_log_id " +
            "WHERE remote_sync_requests.call_log_id = :callLogId AND remote_sync_requests.`action` = :action " +
            "AND calllog.provisioningUser = :owner LIMIT 1")
    fun getByActionAndLogIdBlocking(callLogId: Long, action: Action, owner: String): Maybe<CallLogSyncReq>

    @Transaction
    @Query("SELECT * FROM calllog WHERE id = :callLogId")
    fun getJoinedByCallLogId(callLogId: Long): Maybe<CallLogWithSyncReqs>
}
