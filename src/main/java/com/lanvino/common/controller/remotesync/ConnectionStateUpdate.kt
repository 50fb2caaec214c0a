/*
 * Wraps an SDK connection state event, turning its previous and current state codes into
 * ERemoteSyncState values, with any unrecognised code read as Failed.
 */
package com.lanvino.common.controller.remotesync

import com.counterpath.sdk.pb.Remotesync.RemoteSyncEvents

/** The sync connection moved from [previousState] to [currentState]. */
class ConnectionStateUpdate(event: RemoteSyncEvents.ConnectionStateEvent) {
    val previousState: ERemoteSyncState = ERemoteSyncState.fromSdk(event.previousState)
    val currentState: ERemoteSyncState = ERemoteSyncState.fromSdk(event.currentState)

    /**
     * Prints e.g. ConnectionStateUpdate(Connecting -> Connected).
     */
    override fun toString() = "ConnectionStateUpdate($previousState -> $currentState)"
}
