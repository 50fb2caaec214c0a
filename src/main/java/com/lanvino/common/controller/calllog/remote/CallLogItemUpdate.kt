package com.lanvino.common.controller.calllog.remote

import com.counterpath.sdk.SipRemoteSync
import com.counterpath.sdk.pb.Remotesync.RemoteSyncItem
import com.counterpath.sdk.pb.Remotesync.RemoteSyncItemUpdate

/**
 * What the sync server reported about one call log item after a sync or update request.
 *
 * clientId is the local calllog id the item was sent with (0 when the item came from another
 * client). state is the SDK call type code (see fromSdkCallType) and duration the call length in
 * seconds, both known only for whole items; an update delta carries neither (state 0, duration 0).
 * preexists is set when the server already held the item before this request, so the locally
 * created copy is redundant; the SDK's item and delta carry no such mark, so it is false for them.
 */
class CallLogItemUpdate(
    val serverId: Long,
    val clientId: Long,
    val deleted: Boolean,
    val seen: Boolean,
    val state: Int,
    val duration: Int,
    val revision: Long,
    val requestId: Long,
    val preexists: Boolean = false
) {
    constructor(sync: SipRemoteSync, item: RemoteSyncItem, revision: Long, requestId: Long) : this(
        serverId = item.serverID,
        clientId = item.clientID.toLongOrNull() ?: 0L,
        deleted = item.itemDeleted,
        seen = item.itemRead,
        state = historyTypeOf(item.state),
        duration = callDurationOf(item),
        revision = revision,
        requestId = requestId
    )

    constructor(sync: SipRemoteSync, delta: RemoteSyncItemUpdate, revision: Long, requestId: Long) : this(
        serverId = delta.serverID,
        clientId = delta.clientID?.toLongOrNull() ?: 0L,
        deleted = delta.itemDeleted,
        seen = delta.itemRead,
        state = 0,
        duration = 0,
        revision = revision,
        requestId = requestId
    )

    /** Same as [preexists]. */
    val preexisting: Boolean
        get() = preexists

    override fun toString(): String =
        "CallLogItemUpdate(serverId=$serverId, clientId=$clientId, deleted=$deleted, seen=$seen, state=$state, " +
                "revision=$revision, requestId=$requestId, preexists=$preexists)"
}
