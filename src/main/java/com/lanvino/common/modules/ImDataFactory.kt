/*
 * Obtains ImData through its getInstance accessor using BriaGraph dependencies, and registers it
 * so ImDataDestroyer runs at shutdown.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.im.ImData

/**
 * Creates instance of [ImData] for the application start-up time until its shutdown.
 *
 * @see BriaGraph
 */

object ImDataFactory : () -> ImData {
    /**
     * Every BriaGraph property in this list, including imExecutorService and groupChat, is read
     * before getInstance runs.
     */
    override fun invoke() =
            BriaGraph.registerForShutdown(
                    ImData.getInstance(
                            BriaGraph.application,
                            BriaGraph.settings.owner,
                            BriaGraph.settings,
                            BriaGraph.accounts,
                            BriaGraph.imExecutorService,
                            BriaGraph.rxSettings,
                            BriaGraph.groupChat,
                            BriaGraph.application),
                    ImDataDestroyer)
}
