/*
 * Tests whether a pair of synced and new entities, read as first and second, has a different
 * unread flag or a call type that is not the same instance.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity

import io.reactivex.functions.Predicate
import kotlin.Pair

object ChangedUnreadOrType : Predicate<Pair<CallLogEntity, CallLogEntity>> {
    override fun test(pair: Pair<CallLogEntity, CallLogEntity>): Boolean {
        val syncEnt = pair.first
        val newEnt = pair.second
        return syncEnt.unread != newEnt.unread || syncEnt.callType !== newEnt.callType
    }
}
