package com.lanvino.common.controller.accounts.core.registration.channels.remote_sync

import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.remotesync.ERemoteSyncState

/** States of the remote-sync channel and the account state each amounts to. */
enum class ERemoteSyncRegistrationState(private val accountState: ERegistrationState) : IRegistrationChannelState {
    Disconnected(ERegistrationState.Unregistered),
    Connecting(ERegistrationState.Registering),
    Connected(ERegistrationState.Registered),
    ConnectionFailed(ERegistrationState.RegistrationFailed);

    override fun getState(): ERegistrationState = accountState
}

/** The channel state for a connection state reported by the sync module. */
fun mapSdkConnectionStateToChannelState(state: ERemoteSyncState): ERemoteSyncRegistrationState = when (state) {
    ERemoteSyncState.Connected -> ERemoteSyncRegistrationState.Connected
    ERemoteSyncState.Failed -> ERemoteSyncRegistrationState.ConnectionFailed
    ERemoteSyncState.Disconnected, ERemoteSyncState.None -> ERemoteSyncRegistrationState.Disconnected
    else -> ERemoteSyncRegistrationState.Connecting
}
