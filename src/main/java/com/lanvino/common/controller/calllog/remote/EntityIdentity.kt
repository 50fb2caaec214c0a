package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import io.reactivex.functions.Function

/**
 * Maps an entity to itself, so a looked-up stored entity replaces the incoming one.
 */
internal object EntityIdentity : Function<CallLogEntity, CallLogEntity> {
    override fun apply(it: CallLogEntity): CallLogEntity = it
}
