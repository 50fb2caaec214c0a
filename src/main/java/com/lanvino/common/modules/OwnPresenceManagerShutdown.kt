/*
 * Function object that stops an OwnPresenceManager through its shutdown method.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.presence.OwnPresenceManager

object OwnPresenceManagerShutdown : (OwnPresenceManager) -> Unit {
    override fun invoke(it: OwnPresenceManager) {
        it.shutdown()
    }
}
