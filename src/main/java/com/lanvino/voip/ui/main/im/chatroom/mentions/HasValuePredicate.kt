/*
 * Passes only Optional rooms holding a value, so the mentions chain skips an unset room before
 * unwrapping.
 */
package com.lanvino.voip.ui.main.im.chatroom.mentions

import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.util.Optional

import io.reactivex.functions.Predicate

object HasValuePredicate : Predicate<Optional<ChatRoom>> {
    override fun test(it: Optional<ChatRoom>) = it.hasValue
}
