package com.lanvino.voip.ui.main.im

import android.os.Bundle

/**
 * How other screens open a conversation.
 */
interface IConversation {

    /**
     * Builds the bundles the conversation screen is opened with.
     */
    object FlowFactory {

        /**
         * The key under which the conversation screen finds the chat room to show (the same the
         * notifications and the conversation screen itself use).
         */
        const val KEY_CHAT_ROOM = "CHAT_ROOM"

        /**
         * The bundle that opens the chat room with id [chatRoomId].
         */
        @JvmStatic
        fun getChatRoomFlowBundle(chatRoomId: Long): Bundle = Bundle().apply {
            putLong(KEY_CHAT_ROOM, chatRoomId)
        }
    }
}
