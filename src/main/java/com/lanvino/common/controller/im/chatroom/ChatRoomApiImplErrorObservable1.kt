/*
 * Keeps only the error events whose multi-user chat equals the one held by the private create
 * result. crrp must be a Success, otherwise every test throws ClassCastException.
 */
package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.controller.im.chatroom.ChatRoomApiImpl.CreateRoomResultPrivate

import io.reactivex.functions.Predicate

internal class ChatRoomApiImplErrorObservable1<T>(private val crrp: CreateRoomResultPrivate) : Predicate<ChatRoomErrorEvent> {
    override fun test(error: ChatRoomErrorEvent): Boolean {
        return error.xmppMultiUserChat == (crrp as CreateRoomResultPrivate.Success).xmppMultiUserChat
    }
}
