/*
 * Pairs the entity fixed at construction (first) with each incoming entity (second), the (update,
 * local) order that CallTypeMerger unpacks.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import io.reactivex.functions.Function
import kotlin.Pair

internal class EntityPairing(private val update: CallLogEntity) :
        Function<CallLogEntity, Pair<CallLogEntity, CallLogEntity>> {
    override fun apply(it: CallLogEntity): Pair<CallLogEntity, CallLogEntity> {
        return Pair(update, it)
    }
}
