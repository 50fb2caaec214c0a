/*
 * Teardown callback that calls shutdown, rather than destroy, on the PresenceStatuses it receives.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.presence.PresenceStatuses

internal object PresenceStatusesShutdown : (PresenceStatuses) -> Unit {

    override fun invoke(it: PresenceStatuses) {
        it.shutdown()
    }
}
