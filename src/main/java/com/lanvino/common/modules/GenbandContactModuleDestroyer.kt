/*
 * Shutdown callback that releases a GenbandContactModule by calling destroy on the given instance.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.contacts.genband.GenbandContactModule

object GenbandContactModuleDestroyer : (GenbandContactModule) -> Unit {
    override fun invoke(it: GenbandContactModule) {
        it.destroy()
    }
}
