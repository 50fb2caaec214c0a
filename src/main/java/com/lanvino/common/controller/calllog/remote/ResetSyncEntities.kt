/*
 * Sets each sync entity's requestId to -1 and adds one to its tryCount, so a count of 2 becomes 3.
 * The list is changed in place and the same list is returned.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.calllog.db.synctable.SyncEntity

import io.reactivex.functions.Function

object ResetSyncEntities : Function<List<SyncEntity>, List<SyncEntity>> {
    override fun apply(items: List<SyncEntity>): List<SyncEntity> {
        for (item in items) {
            item.requestId = -1
            item.tryCount += 1
        }
        return items
    }

}
