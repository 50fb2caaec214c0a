/*
 * Given the entity stored under an update's server id, fetches the local row by the update's
 * client id and owner, then copies that row's recording file name onto the server-side entity; no
 * local row gives an empty result.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import io.reactivex.Maybe
import io.reactivex.functions.Function

internal class LocalEntityLookup(private val outer: PreexistingLookup,
                                 private val update: CallLogItemUpdate) :
        Function<CallLogEntity, Maybe<CallLogEntity>> {
    override fun apply(serverLocal: CallLogEntity): Maybe<CallLogEntity> {
        return outer.module.baseDao.get(update.clientId, outer.module.settings.owner, false)
                .map(RecordFileNameCopier(serverLocal))
    }

}
