/*
 * Passes a list of chat rooms through unchanged, working as an identity mapping function for an
 * RxJava map step.
 */
package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.controller.im.roomdb.entities.ChatRoom

import io.reactivex.functions.Function

internal object ChatRoomApiImplChatRoomExistenceObservable1 : Function<List<ChatRoom>, List<ChatRoom>> {
    override fun apply(it: List<ChatRoom>): List<ChatRoom> {
        return it
    }
}
