package com.lanvino.common.controller.remotesync

import com.counterpath.sdk.pb.Remotesync.RemoteSyncEvents

/** The server turned down the request [requestId] (0 when the error belongs to no request). */
class ErrorEvent(event: RemoteSyncEvents.OnErrorEvent) {
    val requestId: Long = event.requestID
    val message: String = event.errorMessage

    override fun toString() = "ErrorEvent($requestId: $message)"
}
