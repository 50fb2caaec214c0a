/*
 * Copies the recording file name from the incoming entity onto the captured entity and returns the
 * captured one, mutated in place.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import io.reactivex.functions.Function

internal class RecordFileNameCopier(val serverLocal: CallLogEntity) : Function<CallLogEntity, CallLogEntity> {
    override fun apply(it: CallLogEntity): CallLogEntity {
        serverLocal.recordFileName = it.recordFileName
        return serverLocal
    }
}
