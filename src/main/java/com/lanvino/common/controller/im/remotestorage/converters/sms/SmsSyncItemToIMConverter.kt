/*
 * Converts a type 2 sync item into a stored message. It takes status and remote address from the
 * shared direction helpers and shifts the item's client timestamp by clockDiff.
 */
package com.lanvino.common.controller.im.remotestorage.converters.sms

import com.lanvino.common.controller.im.remotestorage.converters.getImStatus
import com.lanvino.common.controller.im.remotestorage.converters.parseRemoteAdr
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.counterpath.sdk.pb.Remotesync.RemoteSyncItem

fun mapSmsSyncItemToIM(item: RemoteSyncItem, clockDiff: Long): InstantMessageData {
    if(item.itemType != 2) {
        throw IllegalStateException("Wrong convert function!. $item is not sms sync item")
    }
    return InstantMessageData.InstantMessageDataBuilder()
        .setMessage(item.content)
        .setStatus(getImStatus(item))
        .setTime(item.clientTimestamp - clockDiff)
        .setModTime(item.clientTimestamp - clockDiff)
        .setDeleted(item.itemDeleted)
        .setExternalId(item.uniqueID)
        .setRemoteAddress(parseRemoteAdr(item))
        .setServerId(item.serverID)
        .createInstantMessageData()
}
