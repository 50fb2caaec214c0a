package com.lanvino.common.modules

import com.lanvino.common.threads.SingleThreadScheduledAndLoggedExecutor

/**
 * Creates instance of [SingleThreadScheduledAndLoggedExecutor] for the application start-up time until its shutdown.
 *
 * @see BriaGraph
 */

object GeneralPurposeExecutorFactory : () -> SingleThreadScheduledAndLoggedExecutor {
    /**
     * Takes the executor from BriaGraph's factory and registers it so
     * GeneralPurposeExecutorShutdown stops it.
     */
    override fun invoke() =
            BriaGraph.registerForShutdown(BriaGraph.singleThreadScheduledAndLoggedExecutorFactory(), GeneralPurposeExecutorShutdown)
}
