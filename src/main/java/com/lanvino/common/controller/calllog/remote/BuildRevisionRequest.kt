/*
 * Builds a fixed range-revision request for the given sync account. The constructor takes its
 * arguments by position, so their order must match it; only the account changes from call to call.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.remotesync.FetchRangeRevisionRequest
import com.lanvino.common.controller.remotesync.SyncAccount

import io.reactivex.functions.Function

object BuildRevisionRequest : Function<SyncAccount, FetchRangeRevisionRequest> {
    override fun apply(it: SyncAccount): FetchRangeRevisionRequest {
        return FetchRangeRevisionRequest(0,
                0,
                mutableListOf(3),
                "",
                it.account,
                true,
                200,
                0,
                false)
    }
}
