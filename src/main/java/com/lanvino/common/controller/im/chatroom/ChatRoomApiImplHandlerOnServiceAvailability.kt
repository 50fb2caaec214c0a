package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.util.Log
import com.counterpath.sdk.XmppMultiUserChat
import com.counterpath.sdk.pb.Xmppmultiuserchat.XmppMultiUserChatEvents.ServiceAvailabilityEvent

/**
 * Records whether the account of [chat] has a room service, which rooms and group chats need.
 * Collaboration chats asked for before the service was known are joined once it is.
 */
internal class ChatRoomApiImplHandlerOnServiceAvailability(
    private val handler: ChatRoomApiImplHandler,
    private val evt: ServiceAvailabilityEvent,
    private val chat: XmppMultiUserChat
) : Runnable {
    override fun run() {
        val api = handler.chatRoomApi
        val account = chat.api.account
        val userAtDomain = account.userAtDomain
        Log.d(TAG, "onServiceAvailability $userAtDomain available: ${evt.available} service: ${evt.service}")
        if (!evt.available) {
            api.serviceForAccount.remove(userAtDomain)
            return
        }
        api.serviceForAccount[userAtDomain] = evt.service
        api.cache.takeCollabWaitingList(account).forEach { info ->
            api.initCollabChat(info.roomId, info.username, info.password, info.account)
                .subscribe({ Log.d(TAG, "Waiting collab chat ${info.roomId} started") },
                    { Log.e(TAG, "Waiting collab chat ${info.roomId} failed", it) })
        }
    }

    companion object {
        private const val TAG = "ChatRoomApi"
    }
}
