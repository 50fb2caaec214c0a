/*
 * Keeps an (update, stored entity) pair only when the update's state, mapped through
 * fromSdkCallType, no longer matches the stored call type.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import io.reactivex.functions.Predicate
import kotlin.Pair

internal object CallTypeChangedFilter : Predicate<Pair<CallLogItemUpdate, CallLogEntity>> {
    override fun test(pair: Pair<CallLogItemUpdate, CallLogEntity>): Boolean {
        val (update, entity) = pair
        return fromSdkCallType(update.state) != entity.callType
    }

}
