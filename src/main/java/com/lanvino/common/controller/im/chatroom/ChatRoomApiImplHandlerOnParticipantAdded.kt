package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.controller.im.v2.InvalidJid
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.util.Log
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.ParticipantsSet
import com.counterpath.sdk.XmppMultiUserChat
import com.counterpath.sdk.pb.Xmppmultiuserchat.ParticipantState
import com.counterpath.sdk.pb.Xmppmultiuserchat.XmppMultiUserChatEvents.ParticipantAddedEvent

/**
 * The participant of [state] as seen by the account of this chat, or null when the room hides the
 * participant's address (anonymous rooms).
 */
internal fun XmppMultiUserChat.participantOf(state: ParticipantState): Participant? {
    val jid = Jid.fromString(state.jid)
    if (jid == InvalidJid) return null
    return Participant(jid.userAtDomain, EAccountType.Xmpp, api.account.userAtDomain)
}

/**
 * Someone entered the room: they are filed under their affiliation in the room's participant map
 * (and under no other), and the debounced participant update is poked.
 */
internal class ChatRoomApiImplHandlerOnParticipantAdded(
    private val handler: ChatRoomApiImplHandler,
    private val msg: ParticipantAddedEvent,
    private val chat: XmppMultiUserChat
) : Runnable {
    override fun run() {
        val api = handler.chatRoomApi
        val key = api.cache.getChatKeyByChat(chat) ?: return
        val participant = chat.participantOf(msg.state)
        if (participant == null) {
            Log.d(TAG, "onParticipantAdded: ${msg.nickname} without address in $key")
            return
        }
        val types = api.mapOfParticipantsPerRoom.getOrPut(key) { mutableMapOf() }
        types.values.forEach { it.removeAll(ParticipantUpdatedPredicate(participant)) }
        types.getOrPut(msg.state.affiliation) { ParticipantsSet() }.add(participant)
        api.participantChangedObservable.onNext(msg.state.affiliation)
    }

    companion object {
        private const val TAG = "ChatRoomApi"
    }
}
