/*
 * Handles an update to the user's own participant state in a room, found by cache key and then by
 * stored room. When the user is banned or has no affiliation in a room that is not collaborative
 * and not public, and the room's account has a service, it changes the room. Unless the user owns
 * the room or it is already OFFLINE, it first adds a local marker message. It then drops the chat
 * from the cache, sets the room OFFLINE and saves it.
 */
package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.controller.im.roomdb.entities.ChatRoomState
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.im.roomdb.entities.MessageReadState
import com.lanvino.common.util.Log
import com.counterpath.sdk.XmppMultiUserChat
import com.counterpath.sdk.pb.Xmppmultiuserchat

internal class ParticipantSelfUpdatedRunnable(
    private val handler: ChatRoomApiImplHandler,
    private val chat: XmppMultiUserChat,
    private val msg: Xmppmultiuserchat.XmppMultiUserChatEvents.ParticipantSelfUpdatedEvent
) : Runnable {
    override fun run() {
        val key = handler.chatRoomApi.cache.getChatKeyByChat(chat)
        // A missing key or stored room is only logged.
        key?.let {
            val room = handler.chatRoomApi.chatRepo.getChatRoomByJid(key)
            room?.let {
                // Being banned or losing all affiliation is what counts as being removed.
                if (msg.state.isBanned || msg.state.affiliation == Xmppmultiuserchat.Affiliation_None) {
                    if (!room.isCollab) {
                        Log.d("ChatRoomApi", "onParticipantSelfUpdated [${room.name}] ${room.state} Owners: [${room.owners.size}]")
                        if (!room.publicRoom) {
                            // Rooms of accounts without a service entry are left unchanged.
                            if (handler.chatRoomApi.serviceForAccount.containsKey(room.accountId)) {
                                if (!room.isUserOwner && !room.isCollab) {
                                    if (room.state != ChatRoomState.OFFLINE) {
                                        Log.d("ChatRoomApi", "Local message added (left room): " + room.name + " public: " + room.publicRoom)
                                        // Group chats get a REMOVED marker; other rooms get
                                        // LOCAL_LEFT, each joined with the account id.
                                        val id = (if (room.isGroupChat) "REMOVED" else "LOCAL_LEFT") + "|" + room.accountId
                                        val timeInMilis = System.currentTimeMillis()
                                        val localMessage = Message(0, room.id, ChatType.typeFromInt(room.type), 20, timeInMilis, timeInMilis, id, timeInMilis.toString(), MessageReadState.UNREAD_NOT_SWIPED, "")
                                        handler.chatRoomApi.chatRepo.addMessage(localMessage)
                                    }
                                }
                                // The cache entry is removed and the room goes OFFLINE even for
                                // owners, who only skip the marker message.
                                handler.chatRoomApi.cache.remove(chat)
                                Log.d("ChatRoomApi", "onParticipantSelfUpdated: [" + room.name + "] goes OFFLINE")
                                room.state = ChatRoomState.OFFLINE
                                handler.chatRoomApi.chatRepo.updateChatRoom(room)
                            }
                        } else if (room.owners.size > 0 && chat.api != null && chat.api.account != null) {
                            chat.api.roomList
                        }
                    }
                }
            } ?: Log.w("ChatRoomApi", "Chat room not found for " + key)
        } ?: Log.w("ChatRoomApi", "Chat key not found for chat " + chat.handle())
    }
}
