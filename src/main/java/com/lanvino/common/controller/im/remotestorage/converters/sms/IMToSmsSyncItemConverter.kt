/*
 * Turns a stored message and its SMS API conversation into a type 2 sync item. The account and
 * conversation ids come from the conversation's participants key. The message direction decides
 * whether the own number or the contact number goes in from and to, and also sets state and
 * source.
 */
package com.lanvino.common.controller.im.remotestorage.converters.sms

import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.counterpath.sdk.pb.Remotesync.RemoteSyncItem

/**
 * Converts a message of an SMS API conversation into a remote sync item.
 */
fun mapIMToSmsSyncItem(
    im: InstantMessageData,
    conversation: ImConversationData
): RemoteSyncItem {
    if (!conversation.isSMSApiType()) {
        throw IllegalStateException("Wrong converter!. $im is not sms api chat")
    }
    val result = RemoteSyncItem()
    result.account = createSmsSyncAccount(conversation)
    result.itemType = 2
    result.uniqueID = im.externalId
    result.conversationID = createSyncSmsConversationId(conversation)
    val ownSmsAccount = parseSmsAccountFromConversation(conversation)
    // The part before any '@' is kept; with no '@', the whole address stays.
    val contactPhoneNumber = im.remoteAddress.substringBefore('@')
    // An incoming message goes from the contact to the own number with state 1 and source 0, and
    // an outgoing one is the reverse.
    if (im.isIncoming) {
        result.from = contactPhoneNumber
        result.to = ownSmsAccount
        result.state = 1
        result.source = 0
    } else {
        result.from = ownSmsAccount
        result.to = contactPhoneNumber
        result.state = 0
        result.source = 1
    }
    result.content = im.message
    result.contentType = "text/utf8"
    result.itemDeleted = im.deleted
    result.itemRead = im.isRead
    // The external id fills both the unique id and the client id.
    result.clientID = im.externalId
    result.clientTimestamp = im.time
    return result
}
