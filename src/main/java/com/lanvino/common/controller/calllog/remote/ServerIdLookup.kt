/*
 * Swaps an entity for the stored one with the same server id and owner, passed through
 * EntityIdentity, or emits the entity itself when none is stored.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import io.reactivex.Maybe
import io.reactivex.functions.Function

internal class ServerIdLookup(private val mapper: FilterNewItemsMapper) :
    Function<CallLogEntity, Maybe<CallLogEntity>> {
    override fun apply(ent: CallLogEntity): Maybe<CallLogEntity> {
        return mapper.module.baseDao.getByServerId(ent.serverId, mapper.module.settings.owner)
                .map(EntityIdentity).defaultIfEmpty(ent).onErrorComplete()
    }

}
