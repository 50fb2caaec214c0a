/*
 * Builds a CollaborationController and registers it with CollaborationControllerDestroyer.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.collaboration.CollaborationController

object CollaborationControllerFactory : () -> CollaborationController {
    /**
     * Unlike the other arguments, which are read as properties, the event aggregator's publish
     * side comes from a method call made at construction, so the controller keeps whatever that
     * call returned then.
     */
    override fun invoke(): CollaborationController = BriaGraph.registerForShutdown(
        CollaborationController(
            BriaGraph.application,
            BriaGraph.settings,
            BriaGraph.accounts,
            BriaGraph.phoneCtrl,
            BriaGraph.networkModule,
            BriaGraph.getCoordinatedEventAggregatorPublishSide()
        ),
        CollaborationControllerDestroyer
    )
}
