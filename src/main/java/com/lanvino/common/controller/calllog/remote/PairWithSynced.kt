/*
 * Pairs a fixed synced entity with each incoming entity as (synced, incoming), the order that
 * ChangedUnreadOrType and MergeUnreadAndType read as first and second.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity

import io.reactivex.functions.Function
import kotlin.Pair

class PairWithSynced(private val syncEnt: CallLogEntity) : Function<CallLogEntity, Pair<CallLogEntity, CallLogEntity>> {
    override fun apply(it: CallLogEntity): Pair<CallLogEntity, CallLogEntity> {
        return Pair(syncEnt, it)
    }

}
