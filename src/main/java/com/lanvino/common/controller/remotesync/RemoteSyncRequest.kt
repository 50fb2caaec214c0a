package com.lanvino.common.controller.remotesync

import com.counterpath.sdk.SipRemoteSync

/** Something a [RemoteSyncConnection] sends to the server. */
interface RemoteSyncRequest {
    /** Sends it on [sync]; the request id its answer will carry, 0 when it could not be sent. */
    fun sendOn(sync: SipRemoteSync): Long
}
