package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.im.roomdb.entities.MessageReadState
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.util.Log
import com.counterpath.sdk.XmppMultiUserChat
import com.counterpath.sdk.pb.Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatNewMessageEvent

/**
 * Stores a message of a stored room once. Messages the user sent from here (their id was recorded
 * on success) and messages already stored (history sent again on a rejoin) are skipped. The user's
 * own messages from elsewhere are stored as sent and read; others as incoming (status 10, 12 in
 * collaboration rooms), read when older than the room's last viewed message.
 */
internal class ChatRoomApiImplHandlerOnMultiUserChatNewMessage(
    private val handler: ChatRoomApiImplHandler,
    private val msg: MultiUserChatNewMessageEvent,
    private val chat: XmppMultiUserChat
) : Runnable {
    override fun run() {
        val api = handler.chatRoomApi
        if (api.alreadySavedMessages.remove(msg.messageId)) {
            return
        }
        val key = api.cache.getChatKeyByChat(chat)
        if (key == null) {
            Log.w(TAG, "onMultiUserChatNewMessage: chat ${chat.handle()} not in cache")
            return
        }
        val room = api.chatRepo.getChatRoomByJid(key)
        if (room == null) {
            Log.w(TAG, "onMultiUserChatNewMessage: no stored room for $key")
            return
        }
        if (msg.messageId.isNotEmpty() && api.chatRepo.getMessageByExternalId(msg.messageId) != null) {
            return
        }
        val time = msg.timestamp * 1000 + msg.millisecond
        val nickname = Jid.fromString(msg.jid).resource.ifEmpty { msg.nickname }
        val isOwn = nickname.equals(chat.api.account.username, ignoreCase = true)
        val status = when {
            isOwn -> 2
            room.isCollab -> 12
            else -> 10
        }
        val readState = if (isOwn || time <= room.lastViewedMessage) MessageReadState.READ else MessageReadState.UNREAD_NOT_SWIPED
        api.chatRepo.addMessage(Message(0L, room.id, ChatType.typeFromInt(room.type), status, time, time,
            msg.plain, msg.messageId.ifEmpty { "${msg.jid}|$time" }, readState, msg.jid))
    }

    companion object {
        private const val TAG = "ChatRoomApi"
    }
}
