/*
 * Creates the GenericAnalyticsController from shared BriaGraph dependencies and registers it so
 * GenericAnalyticsControllerDestroyer runs at shutdown.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.analytics.generic.GenericAnalyticsController

/**
 * Injects [GenericAnalyticsController] for the app's start-up time till its shutdown.
 *
 * @see BriaGraph
 */

object GenericAnalyticsControllerFactory : () -> GenericAnalyticsController {
    /**
     * Kotlin evaluates every argument before the constructor runs, so each of these BriaGraph
     * properties is read first, on the calling thread.
     */
    override fun invoke() =
            BriaGraph.registerForShutdown(
                    GenericAnalyticsController(
                            BriaGraph.application,
                            BriaGraph.settings,
                            BriaGraph.accounts,
                            BriaGraph.provisioning,
                            BriaGraph.phoneCtrl,
                            BriaGraph.phoneCtrlObservable,
                            BriaGraph.networkModule,
                            BriaGraph.imData),
                    GenericAnalyticsControllerDestroyer)
}
