package com.lanvino.common.uireusable.datatypes

import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData

/**
 * What opening a conversation gave: the chat room or the one-to-one/SMS conversation found or
 * created, how many remote participants it has (0 when not counted), and why it failed, if it
 * did. An empty result means nothing could be opened.
 */
class ChatParserResult @JvmOverloads constructor(
        val chatRoom: ChatRoom? = null,
        val imConversationData: ImConversationData? = null,
        val participantCount: Int = 0,
        val error: String? = null
) {
    /** True when a conversation or room was found and nothing went wrong. */
    val parsed: Boolean
        get() = error == null && (chatRoom != null || imConversationData != null)

    override fun toString(): String =
            "ChatParserResult(room ${chatRoom?.id}, conversation ${imConversationData?.id}, participants $participantCount, error $error)"
}
