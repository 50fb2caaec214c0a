package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.util.Log
import com.lanvino.common.util.im.ParticipantsSet
import com.counterpath.sdk.XmppMultiUserChat
import com.counterpath.sdk.pb.Xmppmultiuserchat
import com.counterpath.sdk.pb.Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatListRequestedEvent

/**
 * The list of everybody with one affiliation (requestMemberList) replaces that affiliation in the
 * room's participant map. Public rooms take their lists from the map (debounced update); private
 * rooms and group chats are updated here: members are the listed members and admins, owners the
 * listed owners.
 */
internal class ChatRoomApiImplHandlerOnMultiUserChatListRequested(
    private val handler: ChatRoomApiImplHandler,
    private val args: MultiUserChatListRequestedEvent,
    private val chat: XmppMultiUserChat
) : Runnable {
    override fun run() {
        val api = handler.chatRoomApi
        val key = api.cache.getChatKeyByChat(chat) ?: return
        val listed = ParticipantsSet(args.itemsList.mapNotNull { chat.participantOf(it) })
        Log.d(TAG, "onMultiUserChatListRequested $key type ${args.type}: ${listed.size}")
        val types = api.mapOfParticipantsPerRoom.getOrPut(key) { mutableMapOf() }
        types[args.type] = listed
        val stored = api.chatRepo.getChatRoomByJid(key)
        val room = stored ?: api.cache.getChatRoomCacheItem(key)?.notSavedchatRoom ?: return
        if (room.isPublicRoom) {
            api.participantChangedObservable.onNext(args.type)
            return
        }
        if (args.type == Xmppmultiuserchat.Affiliation_Owner) {
            room.owners = listed
        } else {
            room.members = ParticipantsSet((types[Xmppmultiuserchat.Affiliation_Member] ?: emptySet()) +
                    (types[Xmppmultiuserchat.Affiliation_Admin] ?: emptySet()))
        }
        if (stored != null) {
            api.chatRepo.updateChatRoom(room)
        }
    }

    companion object {
        private const val TAG = "ChatRoomApi"
    }
}
