package com.lanvino.common.controller.im.chatroom

import com.counterpath.sdk.XmppMultiUserChat
import com.counterpath.sdk.pb.Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatConfigurationRequestedEvent

/** Answers the room's configuration form with the settings of the stored (or waiting) room. */
internal class ChatRoomApiImplHandlerOnMultiUserChatConfigurationRequested(
    private val handler: ChatRoomApiImplHandler,
    private val chat: XmppMultiUserChat,
    private val evt: MultiUserChatConfigurationRequestedEvent
) : Runnable {
    override fun run() {
        handler.chatRoomApi.fillOutMucConfigForm(chat, evt)
    }
}
