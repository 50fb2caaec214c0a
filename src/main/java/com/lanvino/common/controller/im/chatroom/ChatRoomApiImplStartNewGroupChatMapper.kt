/*
 * Turns each ChatRoom passed through an RxJava map into StartNewGroupChatResult.Success, so this
 * mapper never produces any other result.
 */
package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.controller.im.roomdb.entities.ChatRoom

import io.reactivex.functions.Function

internal object ChatRoomApiImplStartNewGroupChatMapper : Function<ChatRoom, ChatRoomApiImpl.StartNewGroupChatResult> {
    override fun apply(it: ChatRoom) : ChatRoomApiImpl.StartNewGroupChatResult  = ChatRoomApiImpl.StartNewGroupChatResult.Success(it)
}
