package com.lanvino.common.controller.calllog.db.synctable

import androidx.room.Embedded
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity

/**
 * A queued sync request joined with the call log entry it is about.
 */
class CallLogSyncReq(
    @Embedded val item: SyncEntity,
    @Embedded val callLog: CallLogEntity
)
