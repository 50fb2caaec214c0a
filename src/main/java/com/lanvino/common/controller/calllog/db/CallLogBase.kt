package com.lanvino.common.controller.calllog.db

import androidx.room.Entity
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity

/**
 * Declares the calllog table for Room; its columns are the properties of [CallLogEntity]. The
 * DAOs read and write CallLogEntity and name this class as the target entity.
 */
@Entity(tableName = "calllog")
class CallLogBase : CallLogEntity()
