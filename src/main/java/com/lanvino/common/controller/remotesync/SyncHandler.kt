package com.lanvino.common.controller.remotesync

import com.lanvino.common.util.Log
import com.counterpath.sdk.SipRemoteSync
import com.counterpath.sdk.handler.SipRemoteSyncHandler
import com.counterpath.sdk.pb.Remotesync.RemoteSyncEvents

/**
 * What a [RemoteSyncConnection] tells about its connection; a subclass turns the events into
 * what its feature (call log, messages) needs. The base keeps the connection state.
 */
abstract class SyncHandler : SipRemoteSyncHandler {

    /** The connection's state as last reported. */
    @Volatile
    var connectionState: ERemoteSyncState = ERemoteSyncState.None
        private set

    override fun onConnectionState(sync: SipRemoteSync, event: RemoteSyncEvents.ConnectionStateEvent) {
        connectionState = ERemoteSyncState.fromSdk(event.currentState)
        Log.d(TAG, "Connection ${sync.handle()}: ${ERemoteSyncState.fromSdk(event.previousState)} -> $connectionState")
    }

    companion object {
        private const val TAG = "SyncHandler"
    }
}
