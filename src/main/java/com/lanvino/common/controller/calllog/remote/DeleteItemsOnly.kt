/*
 * Keeps only the sync requests whose item action is DELETE_ITEM, in their original order; an empty
 * input or one with no such requests gives an empty list.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.calllog.db.synctable.Action
import com.lanvino.common.controller.calllog.db.synctable.CallLogSyncReq

import io.reactivex.functions.Function

object DeleteItemsOnly : Function<List<CallLogSyncReq>, List<CallLogSyncReq>> {
    override fun apply(items: List<CallLogSyncReq>): List<CallLogSyncReq> {
        return items.filter {
            it.item.action == Action.DELETE_ITEM
        }
    }
}
