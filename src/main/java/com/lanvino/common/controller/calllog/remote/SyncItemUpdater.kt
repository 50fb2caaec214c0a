/*
 * Writes an update's revision, server id and seen state onto a local entity, saves it through the
 * DAO, and emits that same mutated entity.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import io.reactivex.Single
import io.reactivex.functions.Function

internal class SyncItemUpdater(private val outer: SyncItemLookup,
                               private val update: CallLogItemUpdate) :
        Function<CallLogEntity, Single<CallLogEntity>> {
    override fun apply(ent: CallLogEntity): Single<CallLogEntity> {
        ent.syncRevision = update.revision
        ent.serverId = update.serverId
        // Inverts the flag: seen true stores unread false.
        ent.unread = !update.seen
        return outer.module.baseDao.update(ent).map(EntityReturner(ent))
    }

}
