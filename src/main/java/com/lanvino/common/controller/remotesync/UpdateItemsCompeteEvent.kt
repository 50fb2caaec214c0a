package com.lanvino.common.controller.remotesync

import com.counterpath.sdk.pb.Remotesync.RemoteSyncEvents

/** The server applied an update of several items: marked them [read] and/or deleted ([delete]). */
class UpdateItemsCompeteEvent(event: RemoteSyncEvents.UpdateItemsCompleteEvent) {
    val requestId: Long = event.requestID
    val revision: Long = event.revision
    val read: Boolean = event.isRead
    val delete: Boolean = event.isDeleted
    val serverIds: List<Long> = event.serverIDsList
}
