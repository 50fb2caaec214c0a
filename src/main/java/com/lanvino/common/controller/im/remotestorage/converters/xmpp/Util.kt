/*
 * Helpers that derive sync account and conversation strings from a conversation's participants
 * key, plus a parser for the client ID of a sync update.
 */
package com.lanvino.common.controller.im.remotestorage.converters.xmpp

import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.counterpath.sdk.pb.Remotesync

private val xmppPrefix: String = ""

fun createSyncXmppConversationId(conversation: ImConversationData): String? {
    val account = BuddyKeyUtils.getAccountFromNewBuddyKey(conversation.participants)
    val remoteAdr = BuddyKeyUtils.getImAdressFromNewBuddyKey(conversation.participants)
    // With no remote address there is no conversation ID, and callers receive null.
    return if (remoteAdr != null) "$xmppPrefix:$account:$remoteAdr" else null
}

fun createXmppSyncAccount(conversation: ImConversationData): String {
    val account = BuddyKeyUtils.getAccountFromNewBuddyKey(conversation.participants)
    return "$xmppPrefix:$account"
}

fun parseXmppAccountFromConversation(conversation: ImConversationData): String {
    return BuddyKeyUtils.getAccountFromNewBuddyKey(conversation.participants)
}

fun Remotesync.RemoteSyncItemUpdate.parseExternalId(): String {
    // Keeps only the text before the first colon, so "a:b" gives "a". A client ID with no colon is
    // returned whole.
    return clientID.substringBefore(":")
}
