/*
 * Builds a SipBuddies instance from BriaGraph's messaging, presence, contacts and permission
 * sources, with a SipBuddiesContactLookup bound to BriaGraph for id lookups. It registers the
 * instance with SipBuddiesShutdown and returns registerForShutdown's result.
 */
package com.lanvino.common.modules

import android.content.Context

import com.lanvino.common.controller.contacts.buddy.SipBuddies

object SipBuddiesProvider : () -> SipBuddies {
    override fun invoke(): SipBuddies {
        return BriaGraph.registerForShutdown(
            SipBuddies(
                BriaGraph.application as Context,
                BriaGraph.messagingAndPresence,
                BriaGraph.sipBuddyPresenceController,
                BriaGraph.contactsApi,
                BriaGraph.contactsDB,
                BriaGraph.permissionsObservable,
                SipBuddiesContactLookup(BriaGraph)
            ), SipBuddiesShutdown
        )
    }
}
