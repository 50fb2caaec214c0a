/*
 * Wraps a ChatRoom in CreateRoomResultPublic.Success, working as an RxJava map function that turns
 * a room into the public create-room outcome.
 */
package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.controller.im.chatroom.ChatRoomApiImpl.CreateRoomResultPublic
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom

import io.reactivex.functions.Function

internal object ChatRoomApiImplChatRoomExistenceObservable2 : Function<ChatRoom, CreateRoomResultPublic> {
    override fun apply(it: ChatRoom): CreateRoomResultPublic {
        return CreateRoomResultPublic.Success(it)
    }
}
