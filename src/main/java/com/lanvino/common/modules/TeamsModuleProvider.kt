/*
 * Builds a new TeamsModule on each call, given only BriaGraph's accounts.
 */
package com.lanvino.common.modules

import com.lanvino.common.teams.TeamsModule

object TeamsModuleProvider : () -> TeamsModule {
    override fun invoke(): TeamsModule {
        return TeamsModule(
            BriaGraph.accounts
        )
    }
}
