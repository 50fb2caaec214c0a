package com.lanvino.common.controller.accounts.core.registration.channels

import com.lanvino.common.controller.accounts.core.registration.RegistrationRequestContext

/** Told by a channel (on the registration thread) every time its state is set. */
interface IRegistrationChannelObserver {
    fun onChannelStateChanged(
        channel: AbstractRegistrationChannel,
        state: IRegistrationChannelState,
        error: IRegistrationChannelError?,
        requestContext: RegistrationRequestContext
    )
}
