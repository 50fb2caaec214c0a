/*
 * Throws on every input, so any stream mapped through it ends with an error on its first element.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity

import io.reactivex.functions.Function

object FailingMapper : Function<CallLogEntity, CallLogEntity> {
    override fun apply(it: CallLogEntity): CallLogEntity {
        throw Exception()
    }

}
