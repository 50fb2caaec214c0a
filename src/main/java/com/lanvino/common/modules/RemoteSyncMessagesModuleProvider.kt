/*
 * Builds a RemoteSyncMessagesModule from BriaGraph's application, accounts, IM data, settings and
 * IM executor. It passes the module to registerForShutdown together with
 * RemoteSyncMessagesModuleDestroyer and returns whatever that call returns.
 */
package com.lanvino.common.modules

import android.app.Application

import com.lanvino.common.controller.im.remotestorage.RemoteSyncMessagesModule

import java.util.concurrent.Executor

object RemoteSyncMessagesModuleProvider : () -> RemoteSyncMessagesModule {
    override fun invoke(): RemoteSyncMessagesModule {
        // Each call builds and registers a new module with its destroyer.
        return BriaGraph.registerForShutdown(
            RemoteSyncMessagesModule(
                BriaGraph.application as Application,
                BriaGraph.accounts,
                BriaGraph.imData,
                BriaGraph.settings,
                BriaGraph.imExecutorService as Executor
            ),
            RemoteSyncMessagesModuleDestroyer
        )
    }
}
