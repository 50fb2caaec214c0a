package com.lanvino.voip.ui.main.im.chatroom.mentions

import android.content.Context
import com.lanvino.common.controller.im.chatroom.WellKnowMention
import com.lanvino.voip.R

/**
 * A mention that addresses no single member but a well-known group (e.g. everyone in the room):
 * the [atText] written in the message and the [description] shown beside it in the suggestions.
 */
class ChatRoomMentionAtItem(val atText: String, val description: String) {

    companion object {
        /**
         * One item per well-known mention.
         */
        fun getKnownItems(context: Context): List<ChatRoomMentionAtItem> =
            WellKnowMention.values().map {
                ChatRoomMentionAtItem(it.atText, context.getString(R.string.tMentionWellKnown, it.atText.trim().removePrefix("@")))
            }
    }
}
