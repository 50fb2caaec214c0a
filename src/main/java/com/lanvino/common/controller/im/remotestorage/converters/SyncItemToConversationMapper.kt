/*
 * Builds a conversation record from an XMPP sync item (type 0) or an SMS API sync item (type 2).
 * Each function rejects every other item type. It gets the local and remote address from the
 * shared direction helpers and uses the resulting buddy key as both the remote key and the
 * participants. It also sets contact id -1, not deleted, an empty display name, and the item's
 * client timestamp as mod time.
 */
package com.lanvino.common.controller.im.remotestorage.converters

import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.settings.branding.EAccountType
import com.counterpath.sdk.pb.Remotesync.RemoteSyncItem

fun mapXmppSyncItemToConverData(item: RemoteSyncItem): ImConversationData {
    // Only type 0 items pass, and every other type throws.
    if(item.itemType != 0) {
        throw IllegalStateException("Wrong convert function!. $item is not sms sync item")
    }
    // The local address follows the item's direction, so sent and received items of one chat give
    // the same key.
    val remoteKey = BuddyKeyUtils.getNewBuddyKey(
        EAccountType.Xmpp,
        parseLocalAdr(item),
        parseRemoteAdr(item)
    )

    return ImConversationData.ImConversationDataBuilder()
        .setAccountId(parseLocalAdr(item))
        .setRemoteKey(remoteKey)
        .setContactId(-1)
        .setDeleted(false)
        .setModTime(item.clientTimestamp)
        .setType(ChatType.XMPP.typeId)
        .setDisplayName("")
        .setParticipants(remoteKey)
        .createImConversationData()
}

fun mapSmsSyncItemToConverData(item: RemoteSyncItem): ImConversationData {
    // Only type 2 items pass, and every other type throws.
    if(item.itemType != 2) {
        throw IllegalStateException("Wrong convert function!. $item is not sms sync item")
    }
    val remoteKey = BuddyKeyUtils.getNewBuddyKey(
        EAccountType.SmsApi,
        parseLocalAdr(item),
        parseRemoteAdr(item)
    )

    return ImConversationData.ImConversationDataBuilder()
        .setAccountId(parseLocalAdr(item))
        .setRemoteKey(remoteKey)
        .setContactId(-1)
        .setDeleted(false)
        .setModTime(item.clientTimestamp)
        .setType(ChatType.SMS_API.typeId)
        .setDisplayName("")
        .setParticipants(remoteKey)
        .createImConversationData()
}
