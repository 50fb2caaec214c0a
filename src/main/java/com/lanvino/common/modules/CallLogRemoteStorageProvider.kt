/*
 * Builds a CallLogRemoteStorage from graph settings, accounts, the application, the background or
 * foreground observable and three DAOs of the call log database. It registers the storage with
 * CallLogRemoteStorageDestroyer so the graph can tear it down.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.calllog.remote.CallLogRemoteStorage

internal object CallLogRemoteStorageProvider: () -> CallLogRemoteStorage {

    /**
     * Returns what registerForShutdown returns, and each invoke constructs and registers a new
     * instance.
     */
    override fun invoke(): CallLogRemoteStorage = BriaGraph.registerForShutdown(
        CallLogRemoteStorage(
            BriaGraph.settings,
            BriaGraph.accounts,
            BriaGraph.callLogDatabase.callLogDao(),
            BriaGraph.callLogDatabase.hardDeleteDao(),
            BriaGraph.callLogDatabase.syncDao(),
            BriaGraph.application,
            BriaGraph.backgroundOrForegroundObservable
        ),
        CallLogRemoteStorageDestroyer
    )
}
