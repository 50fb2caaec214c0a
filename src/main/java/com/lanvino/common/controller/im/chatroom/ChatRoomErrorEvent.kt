package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.controller.im.v2.Jid
import com.counterpath.sdk.XmppMultiUserChat

/**
 * An error the SDK reported for one room chat. [chatKey] is null when the chat was not in the room
 * cache, so the room it belongs to is unknown.
 */
class ChatRoomErrorEvent(
    val xmppMultiUserChat: XmppMultiUserChat,
    val chatKey: Jid?,
    val type: ChatRoomErrorType,
    val error: String
) {
    /** The chat the error is about; the same object as [xmppMultiUserChat]. */
    val chat: XmppMultiUserChat get() = xmppMultiUserChat

    override fun toString(): String = "ChatRoomErrorEvent($chatKey, $type, $error)"
}
