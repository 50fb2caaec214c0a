package com.lanvino.common.modules

import com.lanvino.common.controller.contacts.buddy.Buddies

val BuddiesInit: Buddies
    get() {
        val accounts = BriaGraph.accounts
        val sipBuddies = BriaGraph.sipBuddies
        val xmppBuddies = BriaGraph.xmppBuddies
        // Registered with shutdown() as its hook; it needs accounts, SIP and XMPP buddies.
        return BriaGraph.registerForShutdown(Buddies(accounts, sipBuddies, xmppBuddies)) { it.shutdown() }
    }
