package com.lanvino.common.controller.calllog.remote

import com.counterpath.sdk.SipRemoteSync
import com.counterpath.sdk.pb.Remotesync.RemoteSyncItem
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.controller.settings.core.Settings

/**
 * How a call log entry travels as a remote sync item: account is "sip:user@domain" of the local
 * account ("sip:conference@vccs" for conferences), from/to the remote address (to for outgoing
 * calls, from otherwise), state the SDK call type code in its low byte and the utilization flags
 (see utilizationStateFromCallType) in the byte above, content the call duration in seconds,
 * clientID the local calllog id, uniqueID the entry's unique id and conversationID the hashed id
 * of the device that created it.
 */
internal fun callDurationOf(item: RemoteSyncItem): Int = item.content.trim().toIntOrNull() ?: 0

/** Item type of call history items (IM items use 0 and 2). */
internal const val CALL_HISTORY_ITEM_TYPE = 1

/** The SDK call type code held in the low byte of a history state word. */
internal fun historyTypeOf(state: Int): Int = state and 0xFF

/** The utilization flags held in the second byte of a history state word. */
internal fun utilizationOf(state: Int): Int = (state shr 8) and 0xFF

/**
 * An entry for the current owner built from an item received from the server. Items this device
 * created (conversationID equal to [deviceHash]) come back as the local id they were sent with;
 * others get id 0 and are added as new rows. The client timestamp is taken as the call date.
 */
fun RemoteSyncItem.toCallLogEntity(sync: SipRemoteSync, settings: Settings, deviceHash: String, revision: Long): CallLogEntity {
    val callType = fromSdkCallType(historyTypeOf(state))
    val localAccount = account.substringAfter(':')
    val remote = (if (callType == CallType.OUTGOING) to else from).substringAfter(':')
    val conference = callType == CallType.CONFERENCE || callType == CallType.CONFERENCE_HOSTED
    return CallLogEntity(
        id = if (conversationID == deviceHash) clientID.toLongOrNull() ?: 0L else 0L,
        number = remote.substringBefore('@'),
        callType = callType,
        date = clientTimestamp,
        durationSeconds = callDurationOf(this),
        provisioningUser = settings.owner,
        accountUsername = if (conference) "" else localAccount.substringBefore('@'),
        accountDomain = if (conference) "" else localAccount.substringAfter('@', ""),
        remoteDomain = remote.substringAfter('@', ""),
        hostedCollab = callType == CallType.CONFERENCE_HOSTED,
        unread = !itemRead,
        uniqueId = uniqueID,
        serverId = serverID,
        syncRevision = revision,
        deleted = itemDeleted,
        videoCall = utilizationOf(state) and 1 != 0
    )
}
