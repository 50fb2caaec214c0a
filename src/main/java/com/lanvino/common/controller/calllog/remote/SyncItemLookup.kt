/*
 * Finds the local entity for an update by client id and current owner, then hands it to
 * SyncItemUpdater to save its sync fields; no local row means an empty result.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import io.reactivex.Maybe
import io.reactivex.functions.Function

internal class SyncItemLookup(val module: Module) :
        Function<CallLogItemUpdate, Maybe<CallLogEntity>> {
    override fun apply(update: CallLogItemUpdate): Maybe<CallLogEntity> {

        return module.baseDao.get(update.clientId, module.settings.owner)
                .flatMapSingleElement(SyncItemUpdater(this, update))
    }

}
