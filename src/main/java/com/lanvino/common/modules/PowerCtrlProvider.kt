/*
 * Constructs a PowerCtrl from the graph's application, settings and provisioning, and registers it
 * with PowerCtrlDestroyer so the graph can tear it down.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.power.PowerCtrl

internal object PowerCtrlProvider: () -> PowerCtrl {

    override fun invoke(): PowerCtrl {
        // Every call constructs and registers a fresh PowerCtrl.
        return BriaGraph.registerForShutdown(
            PowerCtrl(
                BriaGraph.application,
                BriaGraph.settings,
                BriaGraph.provisioning
            ), PowerCtrlDestroyer
        )
    }
}
