package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.util.im.ParticipantsSet
import com.counterpath.sdk.XmppMultiUserChat
import com.counterpath.sdk.pb.Xmppmultiuserchat.XmppMultiUserChatEvents.ParticipantUpdatedEvent

/**
 * Someone's affiliation changed: they move to their new affiliation in the room's participant map,
 * or leave it when they were removed or banned.
 */
internal class ChatRoomApiImplHandlerOnParticipantUpdated(
    private val handler: ChatRoomApiImplHandler,
    private val msg: ParticipantUpdatedEvent,
    private val chat: XmppMultiUserChat
) : Runnable {
    override fun run() {
        val api = handler.chatRoomApi
        val key = api.cache.getChatKeyByChat(chat) ?: return
        val participant = chat.participantOf(msg.state) ?: return
        val types = api.mapOfParticipantsPerRoom.getOrPut(key) { mutableMapOf() }
        types.values.forEach { it.removeAll(ParticipantUpdatedPredicate(participant)) }
        if (!msg.state.isRemoved && !msg.state.isBanned) {
            types.getOrPut(msg.state.affiliation) { ParticipantsSet() }.add(participant)
        }
        api.participantChangedObservable.onNext(msg.state.affiliation)
    }
}
