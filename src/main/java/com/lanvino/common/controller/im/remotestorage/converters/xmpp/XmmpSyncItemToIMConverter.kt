/*
 * Converts a remote-sync item back into a local instant message and rejects any item whose type is
 * not 0. The remote unique ID is split on colons into an external ID and a thread ID by the two
 * private properties.
 */
package com.lanvino.common.controller.im.remotestorage.converters.xmpp

import com.lanvino.common.controller.im.remotestorage.converters.imStatus
import com.lanvino.common.controller.im.remotestorage.converters.parseRemoteAdr
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.counterpath.sdk.pb.Remotesync

fun mapXmppSyncItemToIM(item: Remotesync.RemoteSyncItem, clockDiff: Long): InstantMessageData {
    if (item.itemType != 0) {
        throw IllegalStateException("Wrong convert function!. $item is not im sync item")
    }

    return InstantMessageData.InstantMessageDataBuilder()
            .setMessage(item.content)
            .setStatus(item.imStatus)
            .setTime(item.clientTimestamp - clockDiff)
            .setModTime(item.clientTimestamp)
            .setDeleted(item.itemDeleted)
            .setExternalId(item.uniqueId)
            .setRemoteAddress(parseRemoteAdr(item))
            .setServerId(item.serverID)
            .setXmppThreadId(item.threadId)
            .createInstantMessageData();
}

/**
 * With an even count of four or more colon-separated parts, the first half is kept, so "a:b:c:d"
 * gives "a:b". Otherwise the text before the first colon is kept, so "a:b:c" gives "a".
 */
private val Remotesync.RemoteSyncItem.uniqueId: String
    get() {
        val uniqueID = uniqueID
        verifyAsUID(uniqueID)
        val uuids = uniqueID.split(':')
        return when {
            uuids.size >= 4 && uuids.size % 2 == 0 -> {
                uuids
                        .subList(0, uuids.size / 2)
                        .reduce { acc, s -> acc + ":" + s }
            }

            else -> uniqueID.substringBefore(':')
        }
    }

/**
 * Mirrors uniqueId and takes the other half: "a:b:c:d" gives "c:d", and "a:b:c" gives "b:c".
 */
private val Remotesync.RemoteSyncItem.threadId: String
    get() {
        val uniqueID = uniqueID
        verifyAsUID(uniqueID)
        val uuids = uniqueID.split(':')
        return when {
            uuids.size >= 4 && uuids.size % 2 == 0 -> {
                uuids
                        .subList(uuids.size / 2, uuids.size)
                        .reduce { acc, s -> acc + ":" + s }
            }
            else -> uniqueID.substringAfter(':')
        }
    }

/**
 * require throws IllegalArgumentException when no colon is present.
 */
private fun verifyAsUID(uid: String) {
    require(uid.contains(':')) {
        "UID should contain :"
    }
}
