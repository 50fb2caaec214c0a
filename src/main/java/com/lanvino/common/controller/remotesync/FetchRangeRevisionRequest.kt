package com.lanvino.common.controller.remotesync

import com.counterpath.sdk.SipRemoteSync

/**
 * Asks for up to [count] stored items of [account] from [offset], newest first unless
 * [ascending], between the revisions [lowestRevision] and [highestRevision] (0: no bound), of the
 * item types [itemTypes] (3: call history), within [conversationId] when not empty, deleted ones
 * too when [includeDeleted].
 */
class FetchRangeRevisionRequest(val lowestRevision: Long,
                                val highestRevision: Long,
                                val itemTypes: List<Int>,
                                val conversationId: String,
                                val account: String,
                                val includeDeleted: Boolean,
                                val count: Int,
                                val offset: Int,
                                val ascending: Boolean) : RemoteSyncRequest {

    /** The call history of [syncAccount], the newest [DEFAULT_COUNT] items of any revision. */
    constructor(syncAccount: SyncAccount) :
            this(0, 0, listOf(CALL_HISTORY_ITEM_TYPE), "", syncAccount.account, true, DEFAULT_COUNT, 0, false)

    /** The SDK's range fetch, which answers with the newest items of the connection's store. */
    override fun sendOn(sync: SipRemoteSync): Long = sync.fetchRange(offset, count)

    companion object {
        const val CALL_HISTORY_ITEM_TYPE = 3
        const val DEFAULT_COUNT = 200
    }
}
