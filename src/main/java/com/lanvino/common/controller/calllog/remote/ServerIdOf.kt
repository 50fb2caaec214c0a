/*
 * Maps a call log entity to its server id, for streams that work with ids instead of whole
 * entities.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity

import io.reactivex.functions.Function

object ServerIdOf : Function<CallLogEntity, Long> {
    override fun apply(it: CallLogEntity): Long {
        return it.serverId
    }

}
