/*
 * Handles one SDK multi-user-chat error for a single room chat and runs as a Runnable. It converts
 * the SDK error type, then looks up the room's cache item. For room-not-found and not-a-member
 * errors it undoes the join bookkeeping based on the cached state: it declines invitations, drops
 * cache entries, hands pending joined rooms to the account's sync, or marks inactive private rooms
 * offline. Both branches end by publishing a ChatRoomErrorEvent, with a null chat key when no
 * cache item exists.
 */
package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.controller.im.chatroom.ChatRoomCacheState.*
import com.lanvino.common.controller.im.chatroom.ChatRoomErrorType.*
import com.lanvino.common.controller.im.chatroom.joinedroom.JoinedRoomData
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomState
import com.lanvino.common.util.Log
import com.counterpath.sdk.XmppMultiUserChat
import com.counterpath.sdk.pb.Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatErrorEvent

internal class ChatRoomApiImplHandlerOnMultiUserChatError(private val handler: ChatRoomApiImplHandler,
                                                          private val msg: MultiUserChatErrorEvent, private val chat: XmppMultiUserChat) : Runnable {
    override fun run() {
        // The type is converted once, so the when-branches and the published event share the same
        // ChatRoomErrorType value.
        val type = ChatRoomErrorType.fromSdkValue(msg.type)

        val crci = handler.chatRoomApi.cache.getChatRoomCacheItem(chat)
        if (crci != null) {
            Log.e(TAG, "On onMultiUserChatError " + msg.error + " type: '" + type +
                    "' state: " + crci.state + " room: " + crci.chatKey)

            //we do have a record in cache.. so the room did try to go through joining process
            when (type) {
                RoomNotFound -> when (crci.state) {
                    INVITED -> { //reject the invitation
                        chat.decline("")

                        handler.chatRoomApi.cache.remove(chat)
                    }
                    WAITING_TO_JOIN -> { //we are already joining and got an error
                        handler.chatRoomApi.cache.remove(crci.xmppChat)

                        // The pending set is flushed only after the last waiting join is gone.
                        // joinedRoomsToSync is pushed to this account's sync object and then
                        // cleared. If the account has no sync object, the set is still cleared and
                        // its rooms are not handed to any sync.
                        if (handler.chatRoomApi.cache.hasWaitingToJoinChats().not()) {
                            //no rooms are waiting to join anymore, so push the joinedRoomsToSync to the sync
                            handler.chatRoomApi.joinedRoomSyncApis.get(chat.api.account)?.addJoinedRooms(handler.chatRoomApi.joinedRoomsToSync)
                            handler.chatRoomApi.joinedRoomsToSync.clear()
                        }
                    }
                    WAITING_TO_JOIN_FROM_SYNC -> {
                        //private rooms that are not active go offline
                        val chatRoomByJid: ChatRoom? = handler.chatRoomApi.chatRepo.getChatRoomByJid(crci.chatKey)
                        // Only private rooms that are not active go offline. A null repo lookup
                        // makes the comparison false, so the first !! is reached only with a
                        // non-null room.
                        if (chatRoomByJid?.publicRoom == false && handler.chatRoomApi.isChatRoomActive(chatRoomByJid!!.chatKey!!).not()) {
                            Log.d(TAG, "onMultiUserChatError: WAITING_TO_JOIN_FROM_SYNC [" + chatRoomByJid.name + "] goes OFFLINE")
                            chatRoomByJid.state = ChatRoomState.OFFLINE
                            handler.chatRoomApi.chatRepo.updateChatRoom(chatRoomByJid);
                        }
                        //we got an error remove the room that was trying to be rejoined from the sync JoinedRooms
                        handler.chatRoomApi.joinedRoomSyncApis.get(chat.api.account)?.removeJoinedRoom(JoinedRoomData(crci.chatKey))
                        handler.chatRoomApi.cache.remove(chat)
                    }
                    else -> {
                    }
                }
                // Collab rooms keep both their sync entry and their cache item on NotAMember,
                // while all other rooms are removed from both.
                NotAMember -> if (crci.isCollab.not()) {
                    handler.chatRoomApi.joinedRoomSyncApis.get(chat.api.account)?.removeJoinedRoom(JoinedRoomData(crci.chatKey))
                    handler.chatRoomApi.cache.remove(chat)
                }
                // These types are only logged, but they still reach the error event published
                // below.
                PasswordRequired, UserBanned,
                CreationRestricted, ReservedNicknameRequired,
                NicknameConflict, MaximumUsersReached,
                OtherError, NoError -> Log.d(TAG, "Not handling " + type + ".")
            }

            // This is published for every type, handled or not, after the cache changes above. The
            // chat key comes from crci, which was read before any removal.
            handler.chatRoomApi.errorEventObservable.onNext(ChatRoomErrorEvent(chat, crci.chatKey, type, msg.error))
        } else {
            //no cache record for this chat
            handler.chatRoomApi.errorEventObservable.onNext(ChatRoomErrorEvent(chat, null, type, msg.error))
        }
    }

    companion object {
        private const val TAG = "ChatRoomApi"
    }
}
