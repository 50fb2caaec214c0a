/*
 * Returns each room list unchanged, so flatMapIterable in the mentions chain emits its rooms one
 * by one.
 */
package com.lanvino.voip.ui.main.im.chatroom.mentions

import com.lanvino.common.controller.im.roomdb.entities.ChatRoom

import io.reactivex.functions.Function

object RoomListIdentity : Function<List<ChatRoom>, List<ChatRoom>> {
    override fun apply(it: List<ChatRoom>) = it
}
