/*
 * Sync task that lets a visitor accept or reject one conversation, then asks the executor to mark
 * it as seen.
 */
package com.lanvino.common.controller.im.remotestorage

import com.lanvino.common.controller.im.storiodb.entities.ImConversationData

class UpdateConAsSeen(val item : ImConversationData) : SyncTask {
    override fun shouldHandle(visitor: AcceptSyncItemVisitor) = visitor.accept(item)
    override fun execute(executor: SyncExecutor) {
        executor.updateAsSeen(item)
    }
}
