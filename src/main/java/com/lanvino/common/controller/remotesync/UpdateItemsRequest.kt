package com.lanvino.common.controller.remotesync

import com.counterpath.sdk.SipRemoteSync

/**
 * Changes the stored items [mIds] at once: [unseen] true marks them seen (read), [deleted] true
 * deletes them. Entry i of [accounts] and [historyStates] describes mIds[i]; [conversationIds]
 * names the conversations of message items (empty for call history).
 */
class UpdateItemsRequest(val accounts: List<String>,
                         val historyStates: List<Int>,
                         val conversationIds: List<String>,
                         val mIds: List<Long>,
                         val unseen: Boolean,
                         val deleted: Boolean) : RemoteSyncRequest {
    override fun sendOn(sync: SipRemoteSync): Long = sync.updateItems(mIds, unseen, deleted)
}
