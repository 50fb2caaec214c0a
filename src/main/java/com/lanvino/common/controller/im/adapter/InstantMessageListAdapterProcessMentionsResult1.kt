/*
 * Adapts the adapter callback to a Function1, forwarding each buddy given to invoke straight to
 * handleBuddyClicked, returning Unit.
 */
package com.lanvino.common.controller.im.adapter

import com.lanvino.common.controller.contacts.buddy.XmppBuddy

internal class InstantMessageListAdapterProcessMentionsResult1(
    private val callback: InstantMessageListAdapter.IInstantMessageListAdapterCallback
) : Function1<XmppBuddy, Unit> {

    override fun invoke(buddy: XmppBuddy) {
        callback.handleBuddyClicked(buddy)
    }
}
