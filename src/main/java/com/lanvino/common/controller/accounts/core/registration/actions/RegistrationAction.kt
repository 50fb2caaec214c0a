package com.lanvino.common.controller.accounts.core.registration.actions

import com.lanvino.common.controller.accounts.core.registration.RegistrationRequestContext

/**
 * A request queued on a registration channel's thread. Channels subclass it to carry the data of
 * SDK callbacks (ERegistrationAction.StateChange).
 */
open class RegistrationAction(val action: ERegistrationAction, val requestContext: RegistrationRequestContext) {
    override fun toString(): String = "$action from ${requestContext.origin.name}"
}
