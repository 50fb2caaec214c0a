package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.util.Log
import com.counterpath.sdk.pb.Xmppmultiuserchat.XmppMultiUserChatEvents.SendMessageSuccessEvent

/**
 * A room message went out: it is marked sent (status 2) under the id the server knows it by, and
 * that id is remembered so the room's copy of it coming back is not stored a second time.
 */
internal class ChatRoomApiImplHandlerOnSendMessageSuccess(
    private val handler: ChatRoomApiImplHandler,
    private val evt: SendMessageSuccessEvent
) : Runnable {
    override fun run() {
        val api = handler.chatRoomApi
        val message = api.sentMessages.remove(evt.message)
        if (message == null) {
            Log.w(TAG, "onSendMessageSuccess: message ${evt.message} not among the sent ones")
            return
        }
        Log.d(TAG, "onSendMessageSuccess: ${evt.message} id ${evt.messageId}")
        message.status = 2
        if (evt.messageId.isNotEmpty()) {
            message.externalId = evt.messageId
            api.alreadySavedMessages.add(evt.messageId)
        }
        api.chatRepo.updateMessages(listOf(message))
    }

    companion object {
        private const val TAG = "ChatRoomApi"
    }
}
