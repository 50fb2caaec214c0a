/*
 * Teardown function object with the same (T) -> Unit shape as the destroyers passed to
 * registerForShutdown; it calls destroy on the given RemoteDebugController.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.remotedebug.RemoteDebugController

internal object RemoteDebugControllerDestroyer : (RemoteDebugController) -> Unit {

    override fun invoke(it: RemoteDebugController) {
        it.destroy()
    }
}
