/*
 * Unwraps an Optional room into its ChatRoom, used after HasValuePredicate has dropped missing
 * ones.
 */
package com.lanvino.voip.ui.main.im.chatroom.mentions

import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.util.Optional

import io.reactivex.functions.Function

object ChatRoomValueMapper : Function<Optional<ChatRoom>, ChatRoom> {
    override fun apply(it: Optional<ChatRoom>) = it.value
}
