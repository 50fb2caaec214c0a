/*
 * Mirrors subject changes into the stored room, finding it through the chat's cache key and then
 * the repository; chats not cached and rooms not stored are ignored.
 */
package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.util.Log
import com.counterpath.sdk.XmppMultiUserChat
import com.counterpath.sdk.pb.Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatSubjectChangedEvent

/** Keeps the stored room's topic equal to the room subject; a single space stands for no subject. */
internal class ChatRoomApiImplHandlerOnMultiUserChatSubjectChanged(
    private val handler: ChatRoomApiImplHandler,
    private val msg: MultiUserChatSubjectChangedEvent,
    private val chat: XmppMultiUserChat
) : Runnable {
    override fun run() {
        val api = handler.chatRoomApi
        val key = api.cache.getChatKeyByChat(chat) ?: return
        val room = api.chatRepo.getChatRoomByJid(key) ?: return
        // For example, a subject of " " gives topic "", while any other subject is kept as sent.
        val topic = if (msg.subject == " ") "" else msg.subject
        Log.d(TAG, "onMultiUserChatSubjectChanged [${room.name}] by ${msg.nickname}")
        // Writing only on a change spares the repository an update when the same subject is sent
        // again.
        if (room.topic != topic) {
            room.topic = topic
            api.chatRepo.updateChatRoom(room)
        }
    }

    companion object {
        private const val TAG = "ChatRoomApi"
    }
}
