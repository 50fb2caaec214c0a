/*
 * Builds an SsmController from BriaGraph's application context, settings, accounts and network
 * module. It registers the controller with SsmControllerDestroyer and returns
 * registerForShutdown's result.
 */
package com.lanvino.common.modules

import android.content.Context

import com.lanvino.common.controller.ssm.SsmController

object SsmControllerProvider : () -> SsmController {
    override fun invoke(): SsmController {
        return BriaGraph.registerForShutdown(
            SsmController(
                BriaGraph.application as Context,
                BriaGraph.settings,
                BriaGraph.accounts,
                BriaGraph.networkModule
            ), SsmControllerDestroyer
        )
    }

}
