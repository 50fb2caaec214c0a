/*
 * Merges a room's member and owner buddy keys into one set, collapsing keys found in both.
 */
package com.lanvino.voip.ui.main.im.chatroom.mentions

import com.lanvino.common.controller.im.roomdb.entities.ChatRoom

import io.reactivex.functions.Function

object MemberKeysMapper : Function<ChatRoom, Set<String>> {
    override fun apply(it: ChatRoom) = (it.members.setOfBuddyKeys + it.owners.setOfBuddyKeys)
}
