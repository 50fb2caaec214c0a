package com.lanvino.common.controller.remotesync

import com.counterpath.sdk.SipRemoteSync
import com.counterpath.sdk.pb.Remotesync

/** Stores several items on the server in one request. */
class SyncItemsRequest(val items: List<Remotesync.RemoteSyncItem>) : RemoteSyncRequest {
    override fun sendOn(sync: SipRemoteSync): Long = sync.syncItems(items)
}
