package com.lanvino.common.controller.remotesync

import com.counterpath.sdk.SipRemoteSync

/**
 * Changes the stored item [mId]: [unread] true marks it seen (read), [deleted] true deletes it,
 * and its history state becomes [historyState]. [clientId] and [callDurationSeconds] describe the
 * local item the change comes from.
 */
class UpdateItemRequest(val mId: Long,
                        val unread: Boolean,
                        val deleted: Boolean,
                        val historyState: Int,
                        val clientId: String,
                        val callDurationSeconds: Int) : RemoteSyncRequest {
    override fun sendOn(sync: SipRemoteSync): Long = sync.updateItem(mId, unread, deleted, historyState)
}
