package com.lanvino.common.controller.remotesync

import com.counterpath.sdk.pb.Remotesync.RemoteSyncEvents

/**
 * Another client changed items on the server. [deleted] and [read] are true when every updated
 * item was deleted, or read.
 */
class ItemsUpdatedEvent(event: RemoteSyncEvents.ItemsUpdatedEvent) {
    val revision: Long = event.revision
    val serverIds: List<Long> = event.updatesList.map { it.serverID }
    val deleted: Boolean = event.updatesList.isNotEmpty() && event.updatesList.all { it.itemDeleted }
    val read: Boolean = event.updatesList.isNotEmpty() && event.updatesList.all { it.itemRead }
}
