/*
 * Defines the Room table sync_requests, with one row per sync request for a message or
 * conversation record, identified by recordId and recordType. The column names are constants in
 * the companion, and the generateFrom factories fill the record fields while id, requestId and
 * tryCount keep their defaults.
 */
package com.lanvino.common.controller.im.storiodb.sync

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData

/**
 * With autoGenerate, the default id 0 lets Room assign a new key on insert.
 */
@Entity(tableName = "sync_requests")
data class SyncRequestEntity(@PrimaryKey(autoGenerate = true)
                             @ColumnInfo(name = columnId) var id: Long = 0,
                             @ColumnInfo(name = columnRecordId) var recordId: Long,
                             @ColumnInfo(name = columnRequestId) var requestId: Long = -1,
                             @ColumnInfo(name = columnRecordType) var recordType: RecordType,
                             @ColumnInfo(name = columnRequestType) var requestType: RequestType,
                             @ColumnInfo(name = columnTryCount) var tryCount: Int = 0) {



    companion object {
        /**
         * These must be const because the annotations above use them as arguments.
         */
        const val columnId = "id"
        const val columnRecordId = "record_id"
        const val columnRequestId = "request_id"
        const val columnRecordType = "record_type"
        const val columnRequestType = "request_type"
        const val columnTryCount = "try_count"

        /**
         * Builds an unsaved row that points at a message by its id.
         */
        fun generateFrom(im: InstantMessageData, request: RequestType) : SyncRequestEntity {
            return SyncRequestEntity(
                    recordId = im.id,
                    recordType = RecordType.IM,
                    requestType = request)
        }

        fun generateFrom(con: ImConversationData, request: RequestType) : SyncRequestEntity {
            return SyncRequestEntity(
                    recordId = con.id,
                    recordType = RecordType.CONVERSATION,
                    requestType = request)
        }
    }
}
