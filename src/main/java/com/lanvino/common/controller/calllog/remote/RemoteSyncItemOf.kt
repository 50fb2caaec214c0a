/*
 * Turns a call log entry into the item the sync server takes. The local and remote SIP addresses
 * are placed in from and to by call direction, and the call type and utilization flags are packed
 * into a single state word.
 */
package com.lanvino.common.controller.calllog.remote

import com.counterpath.sdk.pb.Remotesync.RemoteSyncItem
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.controller.remotesync.HistoryBitsHelper

/**
 * The entry as a remote sync item, laid out as described in CallLogSyncItems.kt. The call date is
 * moved to server time by adding [timestampDelta] (server minus client time).
 */
fun CallLogEntity.toRemoteSyncItem(historyBitsHelper: HistoryBitsHelper, timestampDelta: Long): RemoteSyncItem {
    val conference = callType == CallType.CONFERENCE || callType == CallType.CONFERENCE_HOSTED
    val local = if (conference) "sip:conference@vccs" else "sip:$accountUsername@$accountDomain"
    // For example, number 200 with remoteDomain d gives "sip:200@d", and with an empty domain it
    // gives "sip:200".
    val remote = "sip:" + if (remoteDomain.isEmpty()) number else "$number@$remoteDomain"
    var state = historyBitsHelper.setCallHistoryTypeBitsHelper(toSdkCallType(callType), 0)
    // The utilization bits are added onto the word that already holds the call type bits, so this
    // step must run second.
    state = historyBitsHelper.setCallFeatureUtilizationBitsHelper(utilizationStateFromCallType(this), state)
    return RemoteSyncItem().also {
        it.itemType = CALL_HISTORY_ITEM_TYPE
        it.account = local
        it.from = if (callType == CallType.OUTGOING) local else remote
        it.to = if (callType == CallType.OUTGOING) remote else local
        it.state = state
        it.content = durationSeconds.toString()
        it.clientID = id.toString()
        it.uniqueID = uniqueId
        // For example, a date of 1000 with a server clock 50 ms ahead (delta 50) is sent as 1050.
        it.clientTimestamp = date + timestampDelta
        it.itemRead = !unread
        it.itemDeleted = deleted
    }
}
