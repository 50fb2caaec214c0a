/*
 * Discards its integer input and returns the fixed entity; SyncItemUpdater maps a DAO update
 * result through it.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import io.reactivex.functions.Function

internal class EntityReturner(private val ent: CallLogEntity) : Function<Int, CallLogEntity> {
    override fun apply(it: Int): CallLogEntity {
        return ent
    }
}
