/*
 * Function value that shuts down the SipBuddies instance passed to it.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.contacts.buddy.SipBuddies

object SipBuddiesShutdown : (SipBuddies) -> Unit {
    override fun invoke(sipBuddies: SipBuddies) {
        sipBuddies.shutdown()
    }
}
