/*
 * Takes multi-user chat events from the SDK and passes most of them to impl.imExecutorService.
 * Each event is wrapped in its own runnable class, together with this handler and, usually, the
 * chat. The room list result is built inline in an anonymous runnable that replaces the stored
 * server rooms. Participant chat states are handled directly on the calling thread, using impl's
 * cache, chatRepo and typingParticipants map. Bookmarks, local user left and declined invitations
 * are only logged. All shared state lives in impl; the handler keeps nothing but that reference.
 */
package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.controller.im.roomdb.LocalRoomInfo
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.XmppMultiUserChat
import com.counterpath.sdk.handler.XmppMultiUserChatHandler
import com.counterpath.sdk.pb.Xmppmultiuserchat
import com.counterpath.sdk.pb.Xmppmultiuserchat.XmppMultiUserChatEvents.*

private const val TAG = "ChatRoomApi"

/**
 * Handles chat room events from the SDK and delegates the work further.
 */
class ChatRoomApiImplHandler(private val impl: ChatRoomApiImpl) : XmppMultiUserChatHandler {
    /**
     * Gives read-only access to impl to anything that holds the handler; the per-event runnables
     * below receive the handler, not impl.
     */
    val chatRoomApi get() = impl

    /**
     * This locks the handler instance, but no other callback here takes that lock, so it only
     * orders concurrent bookmark callbacks with each other.
     */
    @Synchronized
    override fun onRoomBookmarksReceived(chat: XmppMultiUserChat, evt: RoomBookmarksReceivedEvent) {
        Log.d(TAG, "onRoomBookmarksReceived")
        // Not handled, only logged
    }

    override fun onServiceAvailability(chat: XmppMultiUserChat, evt: ServiceAvailabilityEvent) {
        // The argument order follows each runnable's own constructor and varies between
        // event-first and chat-first, so check the constructor when adding or changing one.
        impl.imExecutorService.execute(ChatRoomApiImplHandlerOnServiceAvailability(this, evt, chat))
    }

    override fun onMultiUserChatConfigurationRequested(
        chat: XmppMultiUserChat,
        evt: MultiUserChatConfigurationRequestedEvent
    ) {
        Log.d(TAG, "onMultiUserChatConfigurationRequested")
        impl.imExecutorService.execute(ChatRoomApiImplHandlerOnMultiUserChatConfigurationRequested(this, chat, evt))
    }

    override fun onMultiUserChatRoomStateChanged(chat: XmppMultiUserChat, msg: MultiUserChatRoomStateChangedEvent) {
        impl.imExecutorService.execute(ChatRoomApiImplHandlerOnMultiUserChatRoomStateChanged(this, chat, msg))
    }

    override fun onRoomListRetrieved(account: XmppAccount, msg: RoomListRetrievedEvent) {
        impl.imExecutorService.execute(object : Runnable {
            override fun run() {
                val serverNameItems = ArrayList<LocalRoomInfo>()

                // The stored rooms are read only to log their keys; they play no part in the list
                // built below.
                val roomEntities = impl.chatRepo.getAllChatRooms()
                Log.d(TAG, "ROOM_KEYS_IN_DB " + roomEntities.map { it.chatKey }.joinToString())

                // One try covers the whole loop, so an exception on any item (for example from
                // Jid.fromString) ends the loop. The items collected before it are still stored
                // and emitted, and the exception goes to CrashInDebug.
                try {
                    for (roomItem in msg.roomsList) {
                        val name = roomItem.name
                        // Gives username@domain, with the domain passed through
                        // ImpsUtils.removePortFromDomain.
                        val at = account.userAtDomain
                        val jid = Jid.fromString(roomItem.jid)
                        val roomInfo = LocalRoomInfo(name, at, jid, "", false, 0)
                        serverNameItems.add(roomInfo)
                    }
                } catch (e: Exception) {
                    CrashInDebug.with(TAG, e)
                }
                // The new server list is stored before rooms are marked offline and before names
                // are emitted, so observers hear of it only after the repository holds it. If the
                // server sent no rooms, or the first item failed, an empty list is stored and
                // emitted.
                impl.chatRepo.serverRoomsRepo.replace(serverNameItems)
                impl.markPublicRoomsNotOnServerAsOffline(account)
                impl.roomListChangedObserver.onNext(serverNameItems.map { it.name })
            }
        })
    }

    override fun onMultiUserChatReady(chat: XmppMultiUserChat, msg: MultiUserChatReadyEvent) {
        impl.imExecutorService.execute(ChatRoomApiImplHandlerOnMultiUserChatReady(this, msg, chat))
    }

    override fun onSendMessageSuccess(chat: XmppMultiUserChat?, evt: SendMessageSuccessEvent) {
        impl.imExecutorService.execute(ChatRoomApiImplHandlerOnSendMessageSuccess(this, evt))
    }

    override fun onSendMessageFailure(chat: XmppMultiUserChat?, evt: SendMessageFailureEvent) {
        impl.imExecutorService.execute(ChatRoomApiImplHandlerOnSendMessageFailure(this, evt))
    }

    override fun onMultiUserChatNewMessage(chat: XmppMultiUserChat, msg: MultiUserChatNewMessageEvent) {
        Log.d(
            TAG,
            "onMultiUserChatNewMessage: message received: " + msg.messageId + " time " + (msg.timestamp * 1000 + msg.millisecond)
        )
        impl.imExecutorService.execute(ChatRoomApiImplHandlerOnMultiUserChatNewMessage(this, msg, chat))
    }

    override fun onMultiUserChatError(chat: XmppMultiUserChat, msg: MultiUserChatErrorEvent) {
        Log.e(
            TAG,
            "On onMultiUserChatError h:" + chat.handle() + ", type:" + msg.type + ", message:" + msg.error
        )
        impl.imExecutorService.execute(ChatRoomApiImplHandlerOnMultiUserChatError(this, msg, chat))
    }

    override fun onMultiUserChatInvitationReceived(
        chat: XmppMultiUserChat,
        msg: MultiUserChatInvitationReceivedEvent
    ) {
        impl.imExecutorService.execute(ChatRoomApiImplHandlerOnMultiUserChatInvitationReceived(this, chat, msg))
    }

    override fun onParticipantAdded(chat: XmppMultiUserChat, msg: ParticipantAddedEvent) {
        impl.imExecutorService.execute(ChatRoomApiImplHandlerOnParticipantAdded(this, msg, chat))
    }

    override fun onParticipantRemoved(chat: XmppMultiUserChat, msg: ParticipantRemovedEvent) {
        impl.imExecutorService.execute(ChatRoomApiImplHandlerOnParticipantRemoved(this, msg, chat))
    }

    override fun onParticipantUpdated(chat: XmppMultiUserChat, msg: ParticipantUpdatedEvent) {
        impl.imExecutorService.execute(ChatRoomApiImplHandlerOnParticipantUpdated(this, msg, chat))
    }

    override fun onMultiUserChatListRequested(
        chat: XmppMultiUserChat, args: MultiUserChatListRequestedEvent) {
        impl.imExecutorService.execute(ChatRoomApiImplHandlerOnMultiUserChatListRequested(this, args, chat))
    }

    override fun onLocalUserLeft(chat: XmppMultiUserChat, msg: LocalUserLeftEvent) {
        Log.d(TAG, "OnLocalUserLeft " + msg.reason)
    }

    override fun onMultiUserChatSubjectChanged(chat: XmppMultiUserChat, msg: MultiUserChatSubjectChangedEvent) {
        impl.imExecutorService.execute(ChatRoomApiImplHandlerOnMultiUserChatSubjectChanged(this, msg, chat))
    }

    override fun onMultiUserChatInvitationDeclined(
        chat: XmppMultiUserChat?,
        msg: MultiUserChatInvitationDeclinedEvent?
    ) {
        Log.d(TAG, "onMultiUserChatInvitationDeclined")
    }

    override fun onParticipantSelfUpdated(chat: XmppMultiUserChat, msg: ParticipantSelfUpdatedEvent) {
        Log.d(
            TAG, "onParticipantSelfUpdated Chat: " + chat.toString() +
                    " IsBanned: " + msg.state.isBanned +
                    " IsKicked: " + msg.state.isKicked +
                    " IsRemoved: " + msg.state.isRemoved +
                    " affiliation: " + msg.state.affiliation
        )
        impl.imExecutorService.execute(ChatRoomApiImplHandlerOnParticipantSelfUpdated(this, chat, msg))
    }

    /**
     * Unlike most events, this one is not moved to the executor, so typingParticipants is changed
     * on the SDK callback thread.
     */
    override fun onParticipantChatStateReceived(chat: XmppMultiUserChat?, msg: ParticipantChatStateEvent?) {
        Log.d(TAG, "onParticipantChatStateReceived: ${msg?.jid} : ${msg?.state}")

        // A null msg needs no early return: msg?.jid is then null and the chain below does
        // nothing.
        if (null == chat) return

        // Typing state is recorded only for rooms whose cache item is in one of the three joined
        // states; any other room is ignored.
        impl.cache.getChatRoomCacheItem(chat)
            ?.takeIf { item ->
                listOf(
                    ChatRoomCacheState.JOINED_NOT_SYNCABLE,
                    ChatRoomCacheState.JOINED_SYNCED,
                    ChatRoomCacheState.JOINED_WAITING_FOR_SYNC
                ).contains(item.state)
            }?.let { chatRoomCacheItem ->
                msg?.jid?.split('/')?.takeIf { it.size == 2 }?.let { splitJid ->
                    // Ignore the local user's own state
                    val myAccount = chat.api?.account?.username
                    val chatUser = splitJid.last()
                    // Kotlin's String?.equals returns false when the account username is null, so
                    // in that case every participant counts as another user.
                    if (!myAccount.equals(chatUser, true)) {
                        // Only Composing counts as typing. Every other value records the user as
                        // not typing.
                        val isTyping = msg.state == Xmppmultiuserchat.ChatState_Composing
                        // let is inline, so this return leaves the whole callback when the room is
                        // not in the repository, and nothing is recorded.
                        val chatRoom = impl.chatRepo.getChatRoomByJid(chatRoomCacheItem.chatKey) ?: return
                        Log.d(TAG, "onParticipantChatStateReceived: '${chatUser}' isTyping: [$isTyping]")
                        val roomPrefix = splitJid.first() + "/"
                        // Keys are room prefix plus nick, so entries from different rooms share
                        // one map and are told apart only by the prefix.
                        impl.typingParticipants[roomPrefix + chatUser] = isTyping
                        // Notify observers if we have any active typer or we stopped typing
                        val newGroupTypingValue =
                            impl.typingParticipants.any { it.key.startsWith(roomPrefix) && it.value }
                        impl.isComposingSource.setIsComposing(chatRoom.id, newGroupTypingValue)
                        // When nobody in the room is typing, every entry for it is removed,
                        // including false ones, so the map does not keep stale nicks.
                        if (!newGroupTypingValue) {
                            // Clear typing status(es) if nobody is typing anymore
                            impl.typingParticipants.keys.removeAll { it.startsWith(roomPrefix) }
                        }
                    }
                }
            }
    }
}
