/*
 * Merges a synced entity (first) into a newly fetched one (second) by changing the new entity in
 * place and returning it. The result always takes its unread flag from the synced side; the call
 * type and duration change only in the incoming-versus-missed case.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType

import io.reactivex.functions.Function
import kotlin.Pair

object MergeUnreadAndType : Function<Pair<CallLogEntity, CallLogEntity>, CallLogEntity> {
    override fun apply(pair: Pair<CallLogEntity, CallLogEntity>): CallLogEntity {
        val syncEnt = pair.first
        val newEnt = pair.second
        newEnt.unread = syncEnt.unread
        // a call missed here but taken on another device counts as completed elsewhere
        if (syncEnt.callType === CallType.INCOMING && newEnt.callType === CallType.MISSED) {
            newEnt.callType = CallType.COMPLETED_ELSEWHERE
            // The duration comes from the synced incoming record, so a call answered elsewhere for
            // 90 seconds keeps 90 instead of the missed entry's value.
            newEnt.durationSeconds = syncEnt.durationSeconds
        }
        return newEnt
    }
}
