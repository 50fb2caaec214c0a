package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.controller.im.xmppgroup.CollabChatInfo
import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.XmppApiMultiUserChat
import com.counterpath.sdk.XmppMultiUserChat

/**
 * One SDK room chat in the cache. [chatKey] is the room's address, [InvalidJid][com.lanvino.common.controller.im.v2.InvalidJid]
 * while a room being created has none yet. [notSavedchatRoom] is the room waiting to be stored
 * once it is joined.
 */
class ChatRoomCacheItem(
    val xmppChat: XmppMultiUserChat,
    var chatKey: Jid,
    var state: ChatRoomCacheState,
    var notSavedchatRoom: ChatRoom? = null,
    val isCollab: Boolean = false
) {
    /** Whether the server lists the room publicly, as its last room info said. */
    var isPublic: Boolean = false
}

/**
 * The SDK room chats of all accounts, by chat and by room address (user@domain, resource ignored),
 * and the collaboration chats asked for before their account's room service was known. Safe to
 * use from any thread.
 */
class ChatRoomCache {

    private val items = mutableListOf<ChatRoomCacheItem>()
    private val collabWaitingList = mutableListOf<CollabChatInfo>()

    private fun sameRoom(a: Jid, b: Jid) = a.userAtDomain == b.userAtDomain

    /** Caches [chat] for [chatRoom], keyed by the room's address, replacing what was cached for the chat. */
    @Synchronized
    fun add(chat: XmppMultiUserChat, chatRoom: ChatRoom) {
        items.removeAll { it.xmppChat == chat }
        items.add(ChatRoomCacheItem(chat, chatRoom.chatKey, ChatRoomCacheState.WAITING_TO_JOIN, chatRoom))
    }

    /** Caches [chat] as the collaboration chat of [chatKey]; such rooms never go into the joined-room list. */
    @Synchronized
    fun addAsCollabChat(chat: XmppMultiUserChat, chatKey: Jid) {
        items.removeAll { it.xmppChat == chat }
        items.add(ChatRoomCacheItem(chat, chatKey, ChatRoomCacheState.JOINED_NOT_SYNCABLE, isCollab = true))
    }

    /** Keeps a collaboration chat to be joined once its account's room service is known. */
    @Synchronized
    fun addToCollabWaitingList(info: CollabChatInfo) {
        collabWaitingList.removeAll { it.roomId == info.roomId && it.account == info.account }
        collabWaitingList.add(info)
    }

    /** Hands over, and forgets, the collaboration chats waiting for [account]'s room service. */
    @Synchronized
    fun takeCollabWaitingList(account: XmppAccount): List<CollabChatInfo> {
        val taken = collabWaitingList.filter { it.account == account }
        collabWaitingList.removeAll(taken)
        return taken
    }

    /** Forgets every chat, and every waiting collaboration chat, of [account]. */
    @Synchronized
    fun clearCacheForAccount(account: XmppAccount) {
        items.removeAll { it.xmppChat.api?.account == account }
        collabWaitingList.removeAll { it.account == account }
    }

    /** Forgets the chats of the room [chatKey]. */
    @Synchronized
    fun deleteChatRoom(chatKey: Jid) {
        items.removeAll { sameRoom(it.chatKey, chatKey) }
    }

    /** Forgets [chat]. */
    @Synchronized
    fun remove(chat: XmppMultiUserChat?) {
        items.removeAll { it.xmppChat == chat }
    }

    @Synchronized
    fun getChatKeyByChat(chat: XmppMultiUserChat): Jid? = items.firstOrNull { it.xmppChat == chat }?.chatKey

    @Synchronized
    fun getChatRoomCacheItem(chat: XmppMultiUserChat): ChatRoomCacheItem? = items.firstOrNull { it.xmppChat == chat }

    @Synchronized
    fun getChatRoomCacheItem(chatKey: Jid): ChatRoomCacheItem? = items.firstOrNull { sameRoom(it.chatKey, chatKey) }

    @Synchronized
    fun getXmppChat(chatKey: Jid): XmppMultiUserChat? = getChatRoomCacheItem(chatKey)?.xmppChat

    /**
     * The cached chat of [chatKey] on [api]'s account, or a new chat for it, cached in state
     * WAITING_TO_JOIN.
     */
    @Synchronized
    fun getOrCreateMultiUserChat(chatKey: Jid, api: XmppApiMultiUserChat): XmppMultiUserChat {
        items.firstOrNull { sameRoom(it.chatKey, chatKey) && it.xmppChat.api == api }?.let { return it.xmppChat }
        val chat = api.createChat(chatKey.userAtDomain)
        items.add(ChatRoomCacheItem(chat, chatKey, ChatRoomCacheState.WAITING_TO_JOIN))
        return chat
    }

    /** Whether the room [chatKey] has a chat in one of the joined states. */
    @Synchronized
    fun joined(chatKey: Jid): Boolean = items.any { sameRoom(it.chatKey, chatKey) && it.state.isJoined }

    /** Whether a join asked for by the user is still on its way. */
    @Synchronized
    fun hasWaitingToJoinChats(): Boolean = items.any { it.state == ChatRoomCacheState.WAITING_TO_JOIN }

    @Synchronized
    fun setState(chat: XmppMultiUserChat, state: ChatRoomCacheState) {
        items.filter { it.xmppChat == chat }.forEach { it.state = state }
    }

    /** Puts the chats of the event's room into the event's state. */
    @Synchronized
    fun setState(event: ChatRoomStateEvent) {
        items.filter { sameRoom(it.chatKey, event.key) }.forEach { it.state = event.state }
    }
}
