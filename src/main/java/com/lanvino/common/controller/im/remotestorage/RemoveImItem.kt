/*
 * Sync task that lets a visitor accept or reject one message, then has the executor remove that
 * message.
 */
package com.lanvino.common.controller.im.remotestorage

import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData

class RemoveImItem(val item : InstantMessageData) : SyncTask {
    override fun shouldHandle(visitor: AcceptSyncItemVisitor) = visitor.accept(item)
    override fun execute(executor: SyncExecutor) {
        executor.remove(item)
    }
}
