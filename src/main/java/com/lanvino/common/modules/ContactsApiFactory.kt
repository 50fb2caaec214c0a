package com.lanvino.common.modules

import com.lanvino.common.controller.contacts.local.ContactsApiImpl

/**
 * Injects [ContactsApiImpl] instance for the application start-up time until its shutdown.
 *
 * @see BriaGraph
 */

object ContactsApiFactory : () -> ContactsApiImpl {
    /**
     * Each call builds a new ContactsApiImpl and registers it so ContactsApiDestroyer runs on it
     * at application shutdown.
     */
    override fun invoke() =
            BriaGraph.registerForShutdown(
                    ContactsApiImpl(
                            BriaGraph.application,
                            BriaGraph.permissionsObservable,
                            ContactsApiSupplier),
                    ContactsApiDestroyer)
}
