package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.v2.InvalidJid
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.util.Log
import com.counterpath.sdk.XmppMultiUserChat
import com.counterpath.sdk.pb.Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatInvitationReceivedEvent

/**
 * An invitation to a room the user is not in: the room (the stored one, or a new private room
 * with the inviter as creator) waits in the cache as INVITED, and its info is asked for; the
 * invitation is accepted when the info arrives (ChatRoomStateChangedRunnable).
 */
internal class ChatRoomApiImplHandlerOnMultiUserChatInvitationReceived(
    private val handler: ChatRoomApiImplHandler,
    private val chat: XmppMultiUserChat,
    private val msg: MultiUserChatInvitationReceivedEvent
) : Runnable {
    override fun run() {
        val api = handler.chatRoomApi
        val roomJid = Jid.fromString(msg.room)
        Log.d(TAG, "onMultiUserChatInvitationReceived room: ${msg.room} from: ${msg.jid}")
        if (roomJid == InvalidJid) {
            Log.w(TAG, "Invitation without a room address: '${msg.room}'")
            return
        }
        if (api.isChatRoomActive(roomJid)) {
            Log.d(TAG, "Already in ${msg.room}, invitation ignored")
            return
        }
        val now = System.currentTimeMillis()
        val room = api.chatRepo.getChatRoomByJid(roomJid)
            ?: ChatRoom(type = ChatType.CHAT_ROOM.typeId,
                chatKey = roomJid,
                name = roomJid.userAtDomain.substringBefore('@'),
                accountId = chat.api.account.userAtDomain,
                isPublicRoom = false,
                creationTime = now,
                modTime = now,
                roomCreator = Jid.fromString(msg.jid).userAtDomain)
        room.joinTime = now
        api.cache.add(chat, room)
        api.setChatRoomState(roomJid, ChatRoomCacheState.INVITED)
        chat.getRoomInfo()
    }

    companion object {
        private const val TAG = "ChatRoomApi"
    }
}
