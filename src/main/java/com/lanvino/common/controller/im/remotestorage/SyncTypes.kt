package com.lanvino.common.controller.im.remotestorage

import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData

/**
 * One change of the local message store to mirror on a remote sync server (add, remove, mark
 * seen, fetch more). A task runs on a module only when the module accepts its items.
 */
interface SyncTask {
    fun shouldHandle(visitor: AcceptSyncItemVisitor): Boolean
    fun execute(executor: SyncExecutor)
}

/** Says whether a sync module takes care of the given messages or conversation. */
interface AcceptSyncItemVisitor {
    fun accept(item: InstantMessageData): Boolean
    fun accept(item: ImConversationData): Boolean
    fun accept(items: List<InstantMessageData>): Boolean
}

/** What a sync module does for the tasks it accepts. */
interface SyncExecutor {
    fun add(item: InstantMessageData)
    fun add(items: List<InstantMessageData>)
    fun remove(item: InstantMessageData)
    fun remove(items: List<InstantMessageData>)
    fun remove(conversation: ImConversationData)
    fun updateAsSeen(item: InstantMessageData)
    fun updateAsSeen(items: List<InstantMessageData>)
    fun updateAsSeen(conversation: ImConversationData)
    fun fetchMoreMessages(conversation: ImConversationData, offset: Int, count: Int)
}
