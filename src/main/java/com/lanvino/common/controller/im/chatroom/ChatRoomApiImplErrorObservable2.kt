/*
 * Maps any chat room error event to CreateRoomResultPublic.Error as an RxJava map function,
 * without reading any of the event's contents.
 */
package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.controller.im.chatroom.ChatRoomApiImpl.CreateRoomResultPublic

import io.reactivex.functions.Function

internal object ChatRoomApiImplErrorObservable2 : Function<ChatRoomErrorEvent, CreateRoomResultPublic> {
    override fun apply(it: ChatRoomErrorEvent): CreateRoomResultPublic {
        return CreateRoomResultPublic.Error
    }
}
