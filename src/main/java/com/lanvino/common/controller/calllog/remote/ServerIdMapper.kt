/*
 * Maps each call log entity to its server id, for streams that need only ids.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import io.reactivex.functions.Function

internal object ServerIdMapper : Function<CallLogEntity, Long> {
    override fun apply(it: CallLogEntity): Long {
        return it.serverId
    }
}
