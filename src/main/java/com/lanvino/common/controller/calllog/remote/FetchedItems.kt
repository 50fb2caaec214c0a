/*
 * Unwraps a fetch-complete event into its item list, returned as is, with deleted items kept;
 * NotDeletedItems is the variant that filters them out.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.remotesync.FetchRangeCompleteEvent

import io.reactivex.functions.Function

object FetchedItems : Function<FetchRangeCompleteEvent<CallLogEntity>, List<CallLogEntity>> {
    override fun apply(it: FetchRangeCompleteEvent<CallLogEntity>): List<CallLogEntity> {
        return it.items
    }
}
