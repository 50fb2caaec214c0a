/*
 * Function object that tears down a NetworkTrafficMonitor by calling its destroy method.
 */
package com.lanvino.common.modules

import com.lanvino.common.network.NetworkTrafficMonitor

object NetworkTrafficMonitorDestroyer : (NetworkTrafficMonitor) -> Unit {
    override fun invoke(it: NetworkTrafficMonitor) {
        it.destroy()
    }
}
