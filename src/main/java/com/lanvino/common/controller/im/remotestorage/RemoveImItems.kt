/*
 * Sync task for a message list: the visitor accepts or rejects the whole list at once, and execute
 * passes it to remove.
 */
package com.lanvino.common.controller.im.remotestorage

import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData

class RemoveImItems(items: List<InstantMessageData>) : SyncTask {
    val items = items

    override fun shouldHandle(visitor: AcceptSyncItemVisitor) = visitor.accept(items)
    override fun execute(executor: SyncExecutor) {
        executor.remove(items)
    }
}
