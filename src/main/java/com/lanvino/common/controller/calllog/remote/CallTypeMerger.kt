/*
 * Merges an incoming call log entity with its stored counterpart and returns the incoming object,
 * mutated in place rather than copied.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import io.reactivex.functions.Function
import kotlin.Pair

internal object CallTypeMerger : Function<Pair<CallLogEntity, CallLogEntity>, CallLogEntity> {
    override fun apply(pair: Pair<CallLogEntity, CallLogEntity>): CallLogEntity {
        val (update, local) = pair
        // The first pair element takes the stored entity's id, so it now refers to that stored
        // row.
        update.id = local.id
        // A differing call type means the call was handled on another client
        if (update.callType != local.callType) {
            update.callType = CallType.COMPLETED_ELSEWHERE
        }
        return update
    }

}
