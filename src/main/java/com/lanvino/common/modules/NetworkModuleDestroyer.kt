/*
 * Function object that releases a NetworkModule by calling destroy; NetworkModuleProvider
 * registers it.
 */
package com.lanvino.common.modules

import com.lanvino.common.network.NetworkModule

object NetworkModuleDestroyer : (NetworkModule) -> Unit {
    override fun invoke(it: NetworkModule) {
        it.destroy()
    }
}
