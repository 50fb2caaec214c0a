package com.lanvino.common.controller.contacts.buddy

/**
 * A pending request from someone who wants to see the user's presence: the requester's address
 * (an XMPP JID or a Genband SIP URI), the name to show, and the account it came in on.
 */
data class BuddyRequest(val uri: String, val displayName: String, val accountIdentifier: String) {

    /** The answers a Genband (SOPI) presence request can get. */
    enum class EGenbandResponseType {
        /** Let the requester see the user's presence. */
        Approve,
        /** Approve, and add the requester to the user's own friends. */
        ApproveAndAdd,
        /** Refuse the request. */
        Decline,
        /** Accept, but show the user as offline to the requester. */
        ShowOffline
    }
}
