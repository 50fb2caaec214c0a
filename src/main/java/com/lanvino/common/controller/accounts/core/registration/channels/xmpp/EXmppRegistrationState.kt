/*
 * Maps each XMPP channel state to one account-wide ERegistrationState, which getState returns for
 * the account layer.
 */
package com.lanvino.common.controller.accounts.core.registration.channels.xmpp

import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState

/** States of the XMPP channel; each is the account state of the same name. */
enum class EXmppRegistrationState(private val accountState: ERegistrationState) : IRegistrationChannelState {
    /**
     * Unlike ESipRegistrationState, there is no Created or Deleted value here.
     */
    Unregistered(ERegistrationState.Unregistered),
    Registering(ERegistrationState.Registering),
    Registered(ERegistrationState.Registered),
    RegistrationFailed(ERegistrationState.RegistrationFailed),
    Unregistering(ERegistrationState.Unregistering);

    override fun getState(): ERegistrationState = accountState
}
