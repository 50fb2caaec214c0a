/*
 * Marks a room message failed when the SDK reports it was not sent, finding it in sentMessages by
 * the event's message value.
 */
package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.util.Log
import com.counterpath.sdk.pb.Xmppmultiuserchat.XmppMultiUserChatEvents.SendMessageFailureEvent

/** A room message could not be sent: it is marked failed (status 3). */
internal class ChatRoomApiImplHandlerOnSendMessageFailure(
    private val handler: ChatRoomApiImplHandler,
    private val evt: SendMessageFailureEvent
) : Runnable {
    override fun run() {
        val api = handler.chatRoomApi
        // Taking the entry out means a later event for the same message finds nothing and only
        // logs.
        val message = api.sentMessages.remove(evt.message)
        if (message == null) {
            Log.w(TAG, "onSendMessageFailure: message ${evt.message} not among the sent ones")
            return
        }
        Log.w(TAG, "onSendMessageFailure: ${evt.message}")
        message.status = 3
        api.chatRepo.updateMessages(listOf(message))
    }

    companion object {
        private const val TAG = "ChatRoomApi"
    }
}
