/*
 * Supplies Buddies combining the accounts with SIP and XMPP buddy sources, registering its
 * shutdown with the graph.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.contacts.buddy.Buddies

val BuddiesInit: Buddies
    get() {
        return BriaGraph.registerForShutdown(Buddies(BriaGraph.accounts, BriaGraph.sipBuddies, BriaGraph.xmppBuddies)) { it.shutdown() }
    }
