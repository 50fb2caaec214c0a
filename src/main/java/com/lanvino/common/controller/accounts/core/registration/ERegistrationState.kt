package com.lanvino.common.controller.accounts.core.registration

/**
 * The registration state of a whole account, summed up from the states of its channels.
 */
enum class ERegistrationState {
    Unregistered,
    Registering,
    Registered,
    RegistrationFailed,
    Unregistering;

    /** True while a request is under way and a final state is still to come. */
    val isTransitional: Boolean
        get() = this == Registering || this == Unregistering
}
