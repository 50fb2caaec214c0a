/*
 * Maps any Long emission to CreateRoomResultPublic.ErrorTimeout as an RxJava map function,
 * ignoring the value it receives.
 */
package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.controller.im.chatroom.ChatRoomApiImpl.CreateRoomResultPublic

import io.reactivex.functions.Function

internal object ChatRoomApiImplTimeoutObservable1 : Function<Long, CreateRoomResultPublic> {
    override fun apply(it: Long): CreateRoomResultPublic {
        return CreateRoomResultPublic.ErrorTimeout
    }
}
