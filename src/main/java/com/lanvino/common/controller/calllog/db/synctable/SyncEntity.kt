package com.lanvino.common.controller.calllog.db.synctable

import androidx.room.ColumnInfo
import androidx.room.PrimaryKey

/**
 * One queued remote sync request for a call log entry: the row shape of remote_sync_requests
 * (declared for Room by CallLogsSync).
 *
 * requestId is the id of the request in flight; 0 or below means the request waits to be sent
 * (again). tryCount counts the sends.
 */
open class SyncEntity(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "sync_id")
    var syncId: Long = 0,
    /** The id of the calllog row the request is about. */
    @ColumnInfo(name = "call_log_id")
    var syncReqRefLogId: Long = 0,
    @ColumnInfo(name = "request_id")
    var requestId: Long = 0,
    @ColumnInfo(name = "action")
    var action: Action = Action.SYNC_ITEM,
    @ColumnInfo(name = "try_count")
    var tryCount: Int = 0
) {
    override fun equals(other: Any?): Boolean = other is SyncEntity && syncId == other.syncId &&
            syncReqRefLogId == other.syncReqRefLogId && requestId == other.requestId &&
            action == other.action && tryCount == other.tryCount

    override fun hashCode(): Int = ((syncId.hashCode() * 31 + syncReqRefLogId.hashCode()) * 31 + action.hashCode())

    override fun toString(): String =
        "SyncEntity(syncId=$syncId, callLogId=$syncReqRefLogId, requestId=$requestId, action=$action, tryCount=$tryCount)"
}
