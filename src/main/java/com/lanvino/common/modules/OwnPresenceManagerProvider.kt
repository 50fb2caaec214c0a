/*
 * Builds an OwnPresenceManager from settings, accounts, the own presence repository, presence
 * statuses and the registration state tracker, registered with OwnPresenceManagerShutdown so its
 * shutdown method, not destroy, is called at shutdown.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.presence.OwnPresenceManager

object OwnPresenceManagerProvider : () -> OwnPresenceManager {
    override fun invoke(): OwnPresenceManager {
        return BriaGraph.registerForShutdown(
            OwnPresenceManager(
                BriaGraph.settings,
                BriaGraph.accounts,
                BriaGraph.ownPresenceRepository,
                BriaGraph.presenceStatuses,
                BriaGraph.accountRegistrationStateTracker,
            ),
            OwnPresenceManagerShutdown,
        )
    }
}
