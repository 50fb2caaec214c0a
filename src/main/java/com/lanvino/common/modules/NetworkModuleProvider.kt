package com.lanvino.common.modules

import com.lanvino.common.network.NetworkModule

object NetworkModuleProvider : () -> NetworkModule {
    override fun invoke(): NetworkModule {
        // Registered so that NetworkModuleDestroyer runs on this module at shutdown.
        return BriaGraph.registerForShutdown(
            NetworkModule(
                BriaGraph.application,
                BriaGraph.settings,
                BriaGraph.systemServices,
            ),
            NetworkModuleDestroyer,
        )
    }
}
