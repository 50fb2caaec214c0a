/*
 * Looks up the entity stored under an update's server id for the current owner, copies the
 * matching local row's recording file name into it, and pairs it with the update; if either lookup
 * is empty, nothing is emitted.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import io.reactivex.Maybe
import io.reactivex.functions.Function
import kotlin.Pair

internal class PreexistingLookup(val module: Module) :
        Function<CallLogItemUpdate, Maybe<Pair<CallLogItemUpdate, CallLogEntity>>> {
    override fun apply(update: CallLogItemUpdate): Maybe<Pair<CallLogItemUpdate, CallLogEntity>> {
        return module.baseDao.getByServerId(update.serverId, module.settings.owner)
                .flatMap(LocalEntityLookup(this, update))
                .map(PairWithUpdate(update))
    }

}
