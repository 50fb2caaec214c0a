/*
 * Adapts teardown of a RemoteSyncMessagesModule into a function value that calls destroyInstance
 * on the module passed in.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.im.remotestorage.RemoteSyncMessagesModule

object RemoteSyncMessagesModuleDestroyer : (RemoteSyncMessagesModule) -> Unit {
    override fun invoke(module: RemoteSyncMessagesModule) {
        module.destroyInstance()
    }

}
