/*
 * Turns a group-chat start result into a new bundle that carries the created chat room's id.
 */
package com.lanvino.voip.ui.main.im

import android.os.Bundle

import com.lanvino.common.controller.im.chatroom.ChatRoomApiImpl.StartNewGroupChatResult

import io.reactivex.functions.Function

internal object StartNewGroupChatBundleMapper : Function<StartNewGroupChatResult, Bundle> {
    override fun apply(sr: StartNewGroupChatResult): Bundle {
        // The cast throws ClassCastException for any result other than Success, so only successful
        // results may be mapped here.
        with(sr as StartNewGroupChatResult.Success) {
            return Bundle()
                    .apply {
                        putLong("CHAT_ROOM", chatRoom.id)
                    }
        }
    }
}
