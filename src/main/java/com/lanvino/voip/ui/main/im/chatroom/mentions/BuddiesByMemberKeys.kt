/*
 * Picks the buddies whose unique identifier appears in the given key set, keeping the collection's
 * order.
 */
package com.lanvino.voip.ui.main.im.chatroom.mentions

import com.lanvino.common.controller.contacts.buddy.XmppBuddy

import io.reactivex.functions.BiFunction

class BuddiesByMemberKeys : BiFunction<Set<String>, Collection<XmppBuddy>, List<XmppBuddy>> {
    override fun apply(t: Set<String>, u: Collection<XmppBuddy>) = u.filter { t.contains(it.uniqueIdentifier) }
}
