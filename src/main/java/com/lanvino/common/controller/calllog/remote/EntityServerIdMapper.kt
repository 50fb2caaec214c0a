/*
 * Discards its integer input and yields the captured entity's server id, read at call time rather
 * than at construction.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import io.reactivex.functions.Function

internal class EntityServerIdMapper(private val entity: CallLogEntity) :
        Function<Int, Long> {
    override fun apply(it: Int): Long {
        return entity.serverId
    }
}
