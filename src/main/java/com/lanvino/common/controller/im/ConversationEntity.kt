/*
 * Wraps a conversation from either of two stores, an ImConversationData or a ChatRoom, behind one
 * type that exposes its modTime, so both kinds can be handled and compared together.
 */
package com.lanvino.common.controller.im

import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData

sealed class ConversationEntity {
    class Old(val entity: ImConversationData):ConversationEntity() {
        override val modTime: Long get() = entity.modTime
    }
    class New(val entity: ChatRoom):ConversationEntity() {
        override val modTime: Long get() = entity.modTime
    }

    abstract val modTime: Long
}
