package com.lanvino.common.controller.accounts.core.registration.actions

/** What a registration channel is asked to do; each value has its own handler in the channel. */
enum class ERegistrationAction {
    Create,
    Register,
    Unregister,
    Delete,
    Destroy,
    StateChange
}
