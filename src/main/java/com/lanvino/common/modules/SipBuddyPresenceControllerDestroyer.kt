/*
 * Adapts SipBuddyPresenceController teardown into a function value that calls destroy on the
 * controller passed to it.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.presence.SipBuddyPresenceController

object SipBuddyPresenceControllerDestroyer : (SipBuddyPresenceController) -> Unit {
    override fun invoke(sipBuddyPresenceController: SipBuddyPresenceController) {
        sipBuddyPresenceController.destroy()
    }
}
