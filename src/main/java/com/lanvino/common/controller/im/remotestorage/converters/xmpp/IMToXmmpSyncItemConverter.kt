/*
 * Builds a remote-sync item from a stored XMPP instant message and its conversation. Non-XMPP
 * conversations are rejected. The account and conversation ID come from the helpers in Util.kt,
 * and the message's unique ID is used as both unique ID and client ID.
 */
package com.lanvino.common.controller.im.remotestorage.converters.xmpp

import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.counterpath.sdk.pb.Remotesync

fun mapImToXmppSyncItem(im: InstantMessageData, conversation: ImConversationData): Remotesync.RemoteSyncItem {
    if (!conversation.isXmpp) {
        throw IllegalStateException("Wrong converter!. $im is not xmpp chat")
    }

    return Remotesync.RemoteSyncItem().apply {
        account = createXmppSyncAccount(conversation)
        itemType = 0
        uniqueID = im.uniqueID
        conversationID = createSyncXmppConversationId(conversation)

        // Direction decides which side the local account is on: incoming messages go from the
        // remote address to the account, outgoing ones the other way. State and source are set to
        // mirrored values.
        if (im.isIncoming) {
            from = im.remoteAddress
            to = parseXmppAccountFromConversation(conversation)
            state = 1
            source = 0
        } else {
            from = parseXmppAccountFromConversation(conversation)
            to = im.remoteAddress
            state = 0
            source = 1
        }

        content = im.message
        contentType = "text/utf8"
        clientID = im.uniqueID
        clientTimestamp = im.time
        itemDeleted = im.deleted
        itemRead = im.isRead
    }
}
