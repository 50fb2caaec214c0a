package com.lanvino.common.controller.remotesync

import com.counterpath.sdk.SipRemoteSync
import com.counterpath.sdk.pb.Remotesync

/** Stores one item on the server (a new one, or the one with the same client id again). */
class SyncItemRequest(val item: Remotesync.RemoteSyncItem) : RemoteSyncRequest {
    override fun sendOn(sync: SipRemoteSync): Long = sync.syncItems(listOf(item))
}
