/*
 * Passes a list of sync requests only when it holds at least one element, so empty batches stop
 * here.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.calllog.db.synctable.CallLogSyncReq

import io.reactivex.functions.Predicate

object DeleteReqsNotEmpty : Predicate<List<CallLogSyncReq>> {
    override fun test(it: List<CallLogSyncReq>): Boolean {
        return it.isNotEmpty()
    }
}
