/*
 * Runs when the SDK reports a room chat ready, and either finishes a room the user created or
 * resumes one joined again. For a created room it moves the waiting ChatRoom out of the cache item
 * into the repository, rekeys the item to the server's address, marks it synced, lists it, sends
 * its invitations and only then announces it on roomSavedSubject.
 */
package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.controller.im.chatroom.joinedroom.JoinedRoomData
import com.lanvino.common.controller.im.chatroom.joinedroom.PrivateStorageJoinedRoomsParser
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomState
import com.lanvino.common.controller.im.v2.InvalidJid
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.util.Log
import com.lanvino.common.util.im.Participant
import com.counterpath.sdk.XmppMultiUserChat
import com.counterpath.sdk.pb.Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatReadyEvent

/**
 * The user is in the room. A room the user has just created (JOINED_WAITING_FOR_SYNC) is stored
 * now under the address the server gave it, with the user as owner, put into the account's
 * joined-room list and its invitees invited. A room joined again sends the messages still pending.
 */
internal class ChatRoomApiImplHandlerOnMultiUserChatReady(
    private val handler: ChatRoomApiImplHandler,
    private val msg: MultiUserChatReadyEvent,
    private val chat: XmppMultiUserChat
) : Runnable {
    override fun run() {
        val api = handler.chatRoomApi
        val item = api.cache.getChatRoomCacheItem(chat)
        if (item == null) {
            Log.w(TAG, "onMultiUserChatReady: chat ${chat.handle()} not in cache")
            return
        }
        Log.d(TAG, "onMultiUserChatReady ${msg.room} state: ${item.state}")
        val created = item.notSavedchatRoom
        // Any other state, or no waiting room, means the room already exists: only its pending
        // messages are resent, and only if the repository holds it.
        if (item.state != ChatRoomCacheState.JOINED_WAITING_FOR_SYNC || created == null) {
            api.chatRepo.getChatRoomByJid(item.chatKey)?.let { api.resendAllPendingMessages(it) }
            return
        }
        val roomJid = Jid.fromString(msg.room)
        // An unreadable address stops here, leaving the item waiting with its room unsaved.
        if (roomJid == InvalidJid) {
            Log.w(TAG, "onMultiUserChatReady: no room address in '${msg.room}'")
            return
        }
        val account = chat.api.account.userAtDomain
        val now = System.currentTimeMillis()
        created.chatKey = roomJid
        created.jid = roomJid.userAtDomain
        created.state = ChatRoomState.ACTIVE
        // A join time of 0 counts as unset, and a creator or owner already present is kept.
        if (created.joinTime == 0L) created.joinTime = now
        if (created.roomCreator.isEmpty()) created.roomCreator = account
        if (!created.isUserOwner) created.owners.add(Participant(account, EAccountType.Xmpp, account))
        // Once the waiting room is dropped, a second ready event for this chat takes the early
        // branch above.
        item.chatKey = roomJid
        item.notSavedchatRoom = null
        // blockingGet waits on this thread for the insert, so the room has its stored id before it
        // is listed, invited to and announced.
        created.id = api.chatRepo.addChatRoom(created).blockingGet()
        api.setChatRoomState(roomJid, ChatRoomCacheState.JOINED_SYNCED)
        // Nothing is listed when the account has no joined-room sync api.
        api.joinedRoomSyncApis[chat.api.account]?.addJoinedRooms(listOf(JoinedRoomData(roomJid, created.roomCreator,
            created.joinTimeInSec, created.joinTimeInSec, created.name,
            PrivateStorageJoinedRoomsParser.notificationLevelToString(created.notificationsLevel), created.isGroupChat)))
        api.inviteToNewRoom(created, chat)
        api.roomSavedSubject.onNext(created)
    }

    companion object {
        private const val TAG = "ChatRoomApi"
    }
}
