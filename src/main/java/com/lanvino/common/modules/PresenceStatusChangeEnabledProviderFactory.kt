/*
 * Creates a PresenceStatusChangeEnabledProvider from graph settings and accounts.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.presence.PresenceStatusChangeEnabledProvider

internal object PresenceStatusChangeEnabledProviderFactory:
    () -> PresenceStatusChangeEnabledProvider {

    override fun invoke(): PresenceStatusChangeEnabledProvider {
        // The result is returned directly and never passed to registerForShutdown, so no teardown
        // is attached to it.
        return PresenceStatusChangeEnabledProvider(
            BriaGraph.settings,
            BriaGraph.accounts
        )
    }
}
