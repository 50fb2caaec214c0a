/*
 * Drops a departing participant from the room's participant map and pokes
 * participantChangedObservable with the affiliation the event carries.
 */
package com.lanvino.common.controller.im.chatroom

import com.counterpath.sdk.XmppMultiUserChat
import com.counterpath.sdk.pb.Xmppmultiuserchat.XmppMultiUserChatEvents.ParticipantRemovedEvent

/** Someone left the room: they are dropped from the room's participant map. */
internal class ChatRoomApiImplHandlerOnParticipantRemoved(
    private val handler: ChatRoomApiImplHandler,
    private val msg: ParticipantRemovedEvent,
    private val chat: XmppMultiUserChat
) : Runnable {
    override fun run() {
        val api = handler.chatRoomApi
        val key = api.cache.getChatKeyByChat(chat) ?: return
        // Participants without an address, as in anonymous rooms, are skipped with no
        // notification.
        val participant = chat.participantOf(msg.state) ?: return
        // A room with no map entry gets none, and removal runs over every affiliation set, not
        // only the event's.
        api.mapOfParticipantsPerRoom[key]?.values?.forEach { it.removeAll(ParticipantRemovedPredicate(participant)) }
        api.participantChangedObservable.onNext(msg.state.affiliation)
    }
}
