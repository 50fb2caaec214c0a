/*
 * Identifies a chat by its database id and type; invalidChatID uses id -1.
 */
package com.lanvino.common.controller.im.roomdb

import com.lanvino.common.controller.im.roomdb.entities.ChatType

data class ChatId(val dbId: Long, val type: ChatType) {
    companion object {
        val invalidChatID = ChatId(-1L, ChatType.INVALID)
    }
}
