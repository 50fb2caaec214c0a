package com.lanvino.common.controller.remotesync

import com.counterpath.sdk.pb.Remotesync

/**
 * The state of a connection to the remote sync server. None: no connection was ever asked for.
 */
enum class ERemoteSyncState {
    None,
    Disconnected,
    Connecting,
    Connected,
    Failed;

    companion object {
        /** The state for the SDK's connection state code; an unknown code counts as Failed. */
        @JvmStatic
        fun fromSdk(state: Int): ERemoteSyncState = when (state) {
            Remotesync.ConnectionState_Disconnected -> Disconnected
            Remotesync.ConnectionState_Connecting -> Connecting
            Remotesync.ConnectionState_Connected -> Connected
            else -> Failed
        }
    }
}
