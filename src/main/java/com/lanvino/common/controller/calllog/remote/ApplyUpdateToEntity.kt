/*
 * Copies a server update's revision, server id and seen flag onto a stored call log entity, saves
 * it through the base DAO, and then emits that same entity instead of the DAO's integer result.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity

import io.reactivex.Single
import io.reactivex.functions.Function

internal class ApplyUpdateToEntity(private val module: Module, private val update: CallLogItemUpdate) : Function<CallLogEntity, Single<CallLogEntity>> {
    override fun apply(ent: CallLogEntity): Single<CallLogEntity> {
        ent.syncRevision = update.revision
        ent.serverId = update.serverId
        // Unread is the inverse of seen, so an update with seen set to true leaves the entry read.
        ent.unread = !update.seen
        return module.baseDao.update(ent).map(ConstantEntity(ent))
    }
}
