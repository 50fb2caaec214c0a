package com.lanvino.common.controller.calllog.db.synctable

import androidx.room.Embedded
import androidx.room.Relation
import com.lanvino.common.controller.calllog.db.CallLogsSync
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity

/**
 * A call log entry with every sync request queued for it (possibly none).
 */
class CallLogWithSyncReqs(
    @Embedded val callLog: CallLogEntity,
    @Relation(parentColumn = "id", entityColumn = "call_log_id", entity = CallLogsSync::class)
    val items: List<SyncEntity>
)
