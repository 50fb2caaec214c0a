/*
 * Extracts a fetch event's items, dropping every item marked deleted; an event with no items, or
 * only deleted ones, gives an empty list.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.remotesync.FetchRangeCompleteEvent

import io.reactivex.functions.Function

object NotDeletedItems : Function<FetchRangeCompleteEvent<CallLogEntity>, List<CallLogEntity>> {
    override fun apply(event: FetchRangeCompleteEvent<CallLogEntity>): List<CallLogEntity> {
        return event.items.filter { !it.deleted }
    }

}
