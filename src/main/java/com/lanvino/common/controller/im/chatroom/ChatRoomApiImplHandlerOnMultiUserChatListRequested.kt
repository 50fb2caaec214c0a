package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.util.Log
import com.lanvino.common.util.im.ParticipantsSet
import com.counterpath.sdk.XmppMultiUserChat
import com.counterpath.sdk.pb.Xmppmultiuserchat
import com.counterpath.sdk.pb.Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatListRequestedEvent

/**
 * A list asked for by requestMemberList (the admins, who come with the owners, and the members)
 * replaces its affiliation in the room's participant map, each listed participant filed under
 * their own affiliation. Public rooms take their lists from the map (debounced update); private
 * rooms and group chats are updated here from it: owners are the owners, members the members and
 * admins.
 */
internal class ChatRoomApiImplHandlerOnMultiUserChatListRequested(
    private val handler: ChatRoomApiImplHandler,
    private val args: MultiUserChatListRequestedEvent,
    private val chat: XmppMultiUserChat
) : Runnable {
    override fun run() {
        val api = handler.chatRoomApi
        val key = api.cache.getChatKeyByChat(chat) ?: return
        Log.d(TAG, "onMultiUserChatListRequested $key type ${args.type}: ${args.itemsList.size}")
        val types = api.mapOfParticipantsPerRoom.getOrPut(key) { mutableMapOf() }
        types[args.type] = ParticipantsSet()
        args.itemsList.forEach { state ->
            val participant = chat.participantOf(state) ?: return@forEach
            types.values.forEach { it.removeAll(ParticipantUpdatedPredicate(participant)) }
            types.getOrPut(state.affiliation) { ParticipantsSet() }.add(participant)
        }
        val stored = api.chatRepo.getChatRoomByJid(key)
        val room = stored ?: api.cache.getChatRoomCacheItem(key)?.notSavedchatRoom ?: return
        if (room.isPublicRoom) {
            api.participantChangedObservable.onNext(args.type)
            return
        }
        room.owners = ParticipantsSet(types[Xmppmultiuserchat.Affiliation_Owner].orEmpty())
        room.members = ParticipantsSet((types[Xmppmultiuserchat.Affiliation_Member] ?: emptySet()) +
                (types[Xmppmultiuserchat.Affiliation_Admin] ?: emptySet()))
        if (stored != null) {
            api.chatRepo.updateChatRoom(room)
        }
    }

    companion object {
        private const val TAG = "ChatRoomApi"
    }
}
