/*
 * Builds PresenceStatuses from graph settings and accounts, registers PresenceStatusesShutdown as
 * its teardown and returns the registered instance.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.presence.PresenceStatuses

internal object PresenceStatusesProvider: () -> PresenceStatuses {

    override fun invoke(): PresenceStatuses {
        return BriaGraph.registerForShutdown(
            PresenceStatuses(BriaGraph.settings, BriaGraph.accounts),
            PresenceStatusesShutdown
        )
    }
}
