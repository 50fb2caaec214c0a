package com.lanvino.common.controller.accounts.core.registration

/**
 * Travels with every registration action and state change, telling the logs and observers where
 * a request came from (the user, an SDK callback, a timeout, ...).
 */
class RegistrationRequestContext(val origin: IOrigin) {

    interface IOrigin {
        val name: String
    }

    class Origin(override val name: String) : IOrigin {
        override fun toString(): String = name
    }

    override fun toString(): String = "RegistrationRequestContext(origin=${origin.name})"
}
