/*
 * Sync task that lets a visitor accept or reject one message, then asks the executor to mark it as
 * seen.
 */
package com.lanvino.common.controller.im.remotestorage

import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData

class UpdateImAsSeen(val item : InstantMessageData) : SyncTask {
    override fun shouldHandle(visitor: AcceptSyncItemVisitor) = visitor.accept(item)
    override fun execute(executor: SyncExecutor) {
        executor.updateAsSeen(item)
    }
}
