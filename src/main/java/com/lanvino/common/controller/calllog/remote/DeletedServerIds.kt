/*
 * Reduces a completed fetch range to the server ids of its items flagged deleted, in item order; a
 * range with no deletions gives an empty list.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.remotesync.FetchRangeCompleteEvent
import io.reactivex.functions.Function

internal object DeletedServerIds :
        Function<FetchRangeCompleteEvent<CallLogEntity>, List<Long>> {
    override fun apply(event: FetchRangeCompleteEvent<CallLogEntity>): List<Long> {
        return event.items.filter { it.deleted }.map { it.serverId }
    }
}
