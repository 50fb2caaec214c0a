package com.lanvino.common.controller.calllog.db

import androidx.room.Entity
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttCallLogEntity
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttCallType
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttSessionType

/**
 * Declares the ptt_call_log table for Room (created by MIGRATION_6_7); its columns are the
 * properties of [PttCallLogEntity].
 */
@Entity(tableName = "ptt_call_log")
class CallLogPtt(
    id: Long,
    owner: String,
    sessionType: PttSessionType,
    callType: PttCallType,
    createdAt: Long,
    remoteId: String,
    remoteDisplayName: String,
    seen: Boolean
) : PttCallLogEntity(id, owner, sessionType, callType, createdAt, remoteId, remoteDisplayName, seen)
