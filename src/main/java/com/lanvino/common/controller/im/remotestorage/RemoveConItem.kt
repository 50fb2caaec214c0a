/*
 * Sync task that lets a visitor accept or reject one conversation, then has the executor remove
 * that conversation.
 */
package com.lanvino.common.controller.im.remotestorage

import com.lanvino.common.controller.im.storiodb.entities.ImConversationData

class RemoveConItem(val item : ImConversationData) : SyncTask {
    override fun shouldHandle(visitor: AcceptSyncItemVisitor) = visitor.accept(item)
    override fun execute(executor: SyncExecutor) {
        executor.remove(item)
    }
}
