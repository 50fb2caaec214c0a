/*
 * Applies a server room-state event to the stored chat room, first finding the room key from the
 * chat cache. An event with no creation time is handled as leaving the room. If the room is not
 * active, it adds one local marker message and sets the room OFFLINE. Otherwise it copies the
 * event's name, description, flags, anonymity and subject onto the stored room, or onto the
 * cache's unsaved copy for a pending join. It then joins, accepts or saves the room according to
 * the cache state. It may batch joined rooms for the account's sync service and request the member
 * list.
 */
package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.controller.im.chatroom.joinedroom.JoinRoomStorageField
import com.lanvino.common.controller.im.chatroom.joinedroom.JoinedRoomData
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomAnonymousMode
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomState
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.im.roomdb.entities.MessageReadState
import com.lanvino.common.util.Log
import com.counterpath.sdk.XmppMultiUserChat
import com.counterpath.sdk.pb.Xmppmultiuserchat

internal class ChatRoomStateChangedRunnable(
    private val handler: ChatRoomApiImplHandler,
    private val chat: XmppMultiUserChat,
    private val msg: Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatRoomStateChangedEvent
) : Runnable {
    override fun run() {
        // A chat with no cache key is only logged; nothing is stored or changed.
        val key = handler.chatRoomApi.cache.getChatKeyByChat(chat)
        Log.d("ChatRoomApi", "onMultiUserChatRoomStateChanged: name " + msg.state.name + " | is ready " + msg.state.isReady + " | creation " + msg.state.creation + " | description: " + msg.state.description + " | isCreatedBySelf " + msg.state.isCreatedBySelf + " | isPersistent " + msg.state.isPersistent + " | public " + msg.state.isPublic + " | anonymousMode " + msg.state.anonymousMode + "| key: " + key)
        if (key == null) {
            Log.w("ChatRoomApi", "Jid not found for chat " + chat.handle())
            return
        }
        var room = handler.chatRoomApi.chatRepo.getChatRoomByJid(key)
        if (msg.state.creation.isEmpty()) {
            // No creation time: the room is treated as left
            if (room != null && !handler.chatRoomApi.isChatRoomActive(key)) {
                // Once the room is OFFLINE, later empty-creation events skip this, so one leave
                // produces at most one marker message.
                if (room.state != ChatRoomState.OFFLINE) {
                    Log.d("ChatRoomApi", "onMultiUserChatRoomStateChanged: Local message added (left room): ${room.name} public: ${room.publicRoom}")
                    val id = "LOCAL_LEFT" + "|" + room.accountId
                    val timeInMilis = System.currentTimeMillis()
                    val localMessage = Message(0, room.id, ChatType.typeFromInt(room.type), 20, timeInMilis, timeInMilis, id, timeInMilis.toString(), MessageReadState.UNREAD_NOT_SWIPED, "")
                    handler.chatRoomApi.chatRepo.addMessage(localMessage)
                }
                Log.d("ChatRoomApi", "onMultiUserChatRoomStateChanged: User left -> [" + room.name + "] goes OFFLINE")
                room.state = ChatRoomState.OFFLINE
                handler.chatRoomApi.chatRepo.updateChatRoom(room)
            }
            return
        }
        // Local room info is updated before the stored room is touched, even when no stored room
        // exists.
        handler.chatRoomApi.updateLocalRoomInfo(key, msg.state)
        // Captured before the cache fallback below, so it records whether the room came from
        // storage; it later chooses between update and insert.
        val exists = room != null
        val roomCache = handler.chatRoomApi.cache.getChatRoomCacheItem(key)
        // The cache's public flag follows the event even if no room is found.
        roomCache?.isPublic = msg.state.isPublic
        if (room == null) {
            // A room not yet stored but invited or waiting to join exists only as the cache's
            // unsaved copy, which is then filled in the same way as a stored room.
            if (listOf<ChatRoomCacheState?>(ChatRoomCacheState.INVITED, ChatRoomCacheState.WAITING_TO_JOIN, ChatRoomCacheState.WAITING_TO_JOIN_FROM_SYNC).contains(roomCache?.state)) {
                room = roomCache?.notSavedchatRoom
            }
        }
        if (room != null) {
            Log.d("ChatRoomApi", "Room Info name| old " + room.name + " | new " + msg.state.name)
            // An empty name keeps the old one.
            if (msg.state.name.isNotEmpty()) {
                room.name = msg.state.name
                // The new name is pushed to the account's joined-room sync service only for joined
                // rooms; a missing service means no push.
                if (listOf<ChatRoomCacheState?>(ChatRoomCacheState.JOINED_SYNCED, ChatRoomCacheState.JOINED_WAITING_FOR_SYNC).contains(roomCache?.state)) {
                    val service = handler.chatRoomApi.joinedRoomSyncApis[chat.api.account]
                    service?.updateField(Pair(room.chatKey, Pair(JoinRoomStorageField.ROOM_NAME, msg.state.name)))
                }
            }
            room.description = msg.state.description
            room.publicRoom = msg.state.isPublic
            // 1 = semi-anonymous, 2 = fully anonymous, anything else is non-anonymous
            room.anonymousMode = when (msg.state.anonymousMode) {
                1 -> ChatRoomAnonymousMode.SEMI_ANONYMOUS
                2 -> ChatRoomAnonymousMode.FULL_ANONYMOUS
                else -> ChatRoomAnonymousMode.NON_ANONYMOUS
            }
            // A single space stands for an empty subject
            room.topic = if (msg.state.subject == " ") "" else msg.state.subject
            room.isOpen = msg.state.isOpen
            room.isModerated = msg.state.isModerated
            // A room that is neither public, open nor persistent counts as a private group chat;
            // for example, false/false/false gives PCR_GROUPCHAT.
            val isPrivateGroupChat = !(msg.state.isPublic || msg.state.isOpen || msg.state.isPersistent)
            if (isPrivateGroupChat) {
                if (handler.chatRoomApi.groupChat.isEnabled) {
                    room.type = (ChatType.PCR_GROUPCHAT.typeId)
                } else {
                    Log.w("ChatRoomApi", "Chat room identified as group chat, but feature is not enabled on this account. " + room.chatKey + " " + room.name)
                    // Leaves without saving and without changing the cache state, so the field
                    // changes above are not stored.
                    return
                }
            }

            Log.d("ChatRoomApi", "onMultiUserChatRoomStateChanged [${msg.state.name}] -> ${roomCache?.state}")
            // Any other cache state, including a missing cache item, leaves storage untouched
            // here.
            when (roomCache?.state) {
                ChatRoomCacheState.JOINED_SYNCED -> {
                    room.state = (ChatRoomState.ACTIVE)
                    handler.chatRoomApi.chatRepo.updateChatRoom(room)
                }
                ChatRoomCacheState.WAITING_TO_JOIN_FROM_SYNC -> {
                    // Joins with the account username and the last-message date string from the
                    // room.
                    chat.join(false, true, chat.api.account.settings.username, "", handler.chatRoomApi.getLastMessageDateString(room), ArrayList<Xmppmultiuserchat.XmppMultiUserChatInvitee>())
                    val cache = handler.chatRoomApi.cache.getChatRoomCacheItem(room.chatKey)
                    // The cached unsaved copy supplies the last viewed message before it is
                    // discarded.
                    cache?.notSavedchatRoom?.let {
                        room.lastViewedMessage = it.lastViewedMessage
                    }
                    cache?.notSavedchatRoom = null
                    // The room becomes ACTIVE only if a cache item was found.
                    if (cache != null) {
                        handler.chatRoomApi.setChatRoomState(cache.chatKey, ChatRoomCacheState.JOINED_SYNCED)
                        room.state = (ChatRoomState.ACTIVE)
                    }
                    // Stored rooms are updated; rooms taken from the cache are inserted and the
                    // call waits for the insert.
                    if (exists) {
                        handler.chatRoomApi.chatRepo.updateChatRoom(room)
                    } else {
                        handler.chatRoomApi.chatRepo.addChatRoom(room).blockingGet()
                    }
                }
                ChatRoomCacheState.JOINED_NOT_SYNCABLE -> throw NotImplementedError()
                ChatRoomCacheState.INVITED, ChatRoomCacheState.WAITING_TO_JOIN -> {
                    // The join time (now, for a room joined from the list) fills both time fields of the sync record.
                    if (room.joinTime == 0L) room.joinTime = System.currentTimeMillis()
                    // Entries build up in joinedRoomsToSync and are only sent further below.
                    handler.chatRoomApi.joinedRoomsToSync.add(JoinedRoomData(room.chatKey, room.roomCreator, room.joinTimeInSec, room.joinTimeInSec))
                    // A room waiting to join is joined directly; an invited room accepts the
                    // invitation instead.
                    if (roomCache?.state == ChatRoomCacheState.WAITING_TO_JOIN) {
                        Log.d("ChatRoomApi", "Joining room " + room.chatKey + " with string: " + handler.chatRoomApi.getLastMessageDateString(room))
                        chat.join(false, true, chat.api.account.settings.username, "", handler.chatRoomApi.getLastMessageDateString(room), ArrayList<Xmppmultiuserchat.XmppMultiUserChatInvitee>())
                    } else {
                        Log.d("ChatRoomApi", "Accepting join: " + room.name)
                        chat.accept(chat.api.account.settings.username, handler.chatRoomApi.getLastMessageDateString(room), ArrayList<Xmppmultiuserchat.XmppMultiUserChatInvitee>())
                    }
                    // Waits for the insert before the cache is cleared and marked JOINED_SYNCED.
                    handler.chatRoomApi.chatRepo.addChatRoom(room).blockingGet()
                    val cache = handler.chatRoomApi.cache.getChatRoomCacheItem(room.chatKey)
                    cache?.notSavedchatRoom = null
                    handler.chatRoomApi.setChatRoomState(room.chatKey, ChatRoomCacheState.JOINED_SYNCED)
                    // The batch goes to the account's sync service and is cleared only when no
                    // chat is still waiting to join, so several joins are sent together.
                    if (!handler.chatRoomApi.cache.hasWaitingToJoinChats()) {
                        val service = handler.chatRoomApi.joinedRoomSyncApis[chat.api.account]
                        service?.addJoinedRooms(handler.chatRoomApi.joinedRoomsToSync)
                        handler.chatRoomApi.joinedRoomsToSync.clear()
                    }
                }
                else -> {
                }
            }
            Log.d("ChatRoomApi", "room info updating chat room| name: " + room.name + " jid:" + room.chatKey + " desc:" + room.description)
            Log.d("ChatRoomApi", "room info 2 room| time string: " + msg.state.creation + " time: " + room.creationTime)
            val state = roomCache?.state
            // The member list is requested only for a JOINED_SYNCED cache state, a ready room and
            // a non-public room.
            if (state == ChatRoomCacheState.JOINED_SYNCED && msg.state.isReady && !msg.state.isPublic) {
                handler.chatRoomApi.requestMemberList(chat, room.chatKey)
            }
        }
    }
}
