/*
 * Teardown callback handed to BriaGraph.registerForShutdown by CallLogRemoteStorageProvider; it
 * only calls destroy on the given CallLogRemoteStorage.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.calllog.remote.CallLogRemoteStorage

internal object CallLogRemoteStorageDestroyer : (CallLogRemoteStorage) -> Unit {

    override fun invoke(it: CallLogRemoteStorage) {
        it.destroy()
    }
}
