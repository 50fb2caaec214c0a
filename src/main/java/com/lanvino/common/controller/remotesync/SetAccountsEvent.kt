package com.lanvino.common.controller.remotesync

import com.counterpath.sdk.pb.Remotesync.RemoteSyncEvents

/** The server took the list of accounts to sync, asked for by request [requestId]. */
class SetAccountsEvent(event: RemoteSyncEvents.SetAccountsEvent) {
    val requestId: Long = event.requestID
}
