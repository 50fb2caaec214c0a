package com.lanvino.common.modules

import com.lanvino.common.network.NetworkModule

object NetworkModuleProvider : () -> NetworkModule {
    override fun invoke(): NetworkModule {
        // Started as it is built (connectivity changes reach its observers from then on), and
        // registered so that NetworkModuleDestroyer runs on this module at shutdown.
        return BriaGraph.registerForShutdown(
            NetworkModule(
                BriaGraph.application,
                BriaGraph.settings,
                BriaGraph.systemServices,
            ).also { it.init() },
            NetworkModuleDestroyer,
        )
    }
}
