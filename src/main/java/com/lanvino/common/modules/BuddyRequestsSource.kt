package com.lanvino.common.modules

import com.lanvino.common.controller.contacts.buddy.XmppBuddies

/**
 * Lets BuddyRequests read the XMPP buddies (where the subscription requests arrive) through
 * BriaGraph when it needs them.
 */
object BuddyRequestsSource : () -> XmppBuddies {
    override fun invoke(): XmppBuddies = BriaGraph.xmppBuddies
}
