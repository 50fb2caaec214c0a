/*
 * Sync task that lets a visitor accept or reject one message, then asks the executor to add it.
 */
package com.lanvino.common.controller.im.remotestorage

import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData

class AddImItem(val item : InstantMessageData) : SyncTask {
    override fun shouldHandle(visitor: AcceptSyncItemVisitor) = visitor.accept(item)
    override fun execute(executor: SyncExecutor) {
        executor.add(item)
    }
}
