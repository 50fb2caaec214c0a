/*
 * Sync task for a message list: the visitor judges the whole list at once, and execute passes it
 * to updateAsSeen.
 */
package com.lanvino.common.controller.im.remotestorage

import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData

class UpdateImsAsSeen(items: List<InstantMessageData>) : SyncTask {
    val items = items

    override fun shouldHandle(visitor: AcceptSyncItemVisitor) = visitor.accept(items)
    override fun execute(executor: SyncExecutor) {
        executor.updateAsSeen(items)
    }
}
