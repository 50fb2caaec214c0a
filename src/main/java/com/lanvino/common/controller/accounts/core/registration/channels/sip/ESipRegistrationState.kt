package com.lanvino.common.controller.accounts.core.registration.channels.sip

import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState

/**
 * States of the SIP channel. RegisteredOutboundOnly: the server took the registration but the
 * account can only place calls (counts as Registered for the account).
 */
enum class ESipRegistrationState(private val accountState: ERegistrationState) : IRegistrationChannelState {
    Created(ERegistrationState.Unregistered),
    Registering(ERegistrationState.Registering),
    Registered(ERegistrationState.Registered),
    RegisteredOutboundOnly(ERegistrationState.Registered),
    RegistrationFailed(ERegistrationState.RegistrationFailed),
    Unregistering(ERegistrationState.Unregistering),
    Unregistered(ERegistrationState.Unregistered),
    Deleted(ERegistrationState.Unregistered);

    override fun getState(): ERegistrationState = accountState
}
