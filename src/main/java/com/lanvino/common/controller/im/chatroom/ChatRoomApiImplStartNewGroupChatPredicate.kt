/*
 * RxJava filter that passes only the exact ChatRoom instance given at construction, comparing by
 * reference (===), not by equals.
 */
package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.controller.im.roomdb.entities.ChatRoom

import io.reactivex.functions.Predicate

internal class ChatRoomApiImplStartNewGroupChatPredicate(private val chatRoom: ChatRoom) : Predicate<ChatRoom>{
    override fun test(it: ChatRoom): Boolean = it === chatRoom
}
