/*
 * Sync task whose visitor check looks only at the conversation, while execute hands offset and
 * count unchanged to the executor's fetchMoreMessages.
 */
package com.lanvino.common.controller.im.remotestorage

import com.lanvino.common.controller.im.storiodb.entities.ImConversationData

/**
 * Task para obtener más mensajes de una conversación
 */
class FetchMoreMessages (val item : ImConversationData, val offset: Int, val count: Int) : SyncTask {
    override fun shouldHandle(visitor: AcceptSyncItemVisitor): Boolean {
        return visitor.accept(item)
    }

    override fun execute(executor: SyncExecutor) {
        executor.fetchMoreMessages(item, offset, count)
    }

}
