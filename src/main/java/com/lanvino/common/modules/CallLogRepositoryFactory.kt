/*
 * Builds a CallLogRepository from BriaGraph's settings, call log database, broadWorksModule,
 * bwServiceMgtController, rxSettingsOwner and remote call log storage.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.calllog.repository.CallLogRepository

object CallLogRepositoryFactory : () -> CallLogRepository {
    /**
     * registerForShutdown pairs the new repository with CallLogRepositoryDestroyer, and its result
     * is what the factory returns.
     */
    override fun invoke(): CallLogRepository = BriaGraph.registerForShutdown(
        CallLogRepository(
            BriaGraph.settings,
            BriaGraph.callLogDatabase,
            BriaGraph.broadWorksModule,
            BriaGraph.bwServiceMgtController,
            BriaGraph.rxSettingsOwner,
            BriaGraph.remoteCallLogStorage
        ),
        CallLogRepositoryDestroyer
    )
}
