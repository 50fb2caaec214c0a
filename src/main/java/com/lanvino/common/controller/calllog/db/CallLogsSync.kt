package com.lanvino.common.controller.calllog.db

import androidx.room.Entity
import androidx.room.ForeignKey
import com.lanvino.common.controller.calllog.db.synctable.SyncEntity

/**
 * Declares the remote_sync_requests table for Room (created by MIGRATION_5_6); its columns are
 * the properties of [SyncEntity]. A request is removed together with its calllog row. The
 * migration makes no index on call_log_id, so none is declared here.
 */
@Entity(
    tableName = "remote_sync_requests",
    foreignKeys = [ForeignKey(
        entity = CallLogBase::class,
        parentColumns = ["id"],
        childColumns = ["call_log_id"],
        onDelete = ForeignKey.CASCADE
    )]
)
class CallLogsSync : SyncEntity()
