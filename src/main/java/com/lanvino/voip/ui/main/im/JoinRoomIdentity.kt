/*
 * RxJava Function that returns its chat room list unchanged, passing it through as is.
 */
package com.lanvino.voip.ui.main.im

import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import io.reactivex.functions.Function

private object JoinRoomIdentity : Function<List<ChatRoom>, List<ChatRoom>> {
    override fun apply(it: List<ChatRoom>): List<ChatRoom> {
        return it
    }
}
