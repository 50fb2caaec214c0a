/*
 * Pairs the update fixed at construction with each entity it receives, giving the (update, entity)
 * pairs that CallTypeChangedFilter tests.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import io.reactivex.functions.Function
import kotlin.Pair

internal class PairWithUpdate(private val update: CallLogItemUpdate) : Function<CallLogEntity, Pair<CallLogItemUpdate, CallLogEntity>> {
    override fun apply(ent: CallLogEntity) = Pair(update, ent)

}
