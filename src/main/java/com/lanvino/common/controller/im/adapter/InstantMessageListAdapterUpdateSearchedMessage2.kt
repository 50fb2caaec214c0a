/*
 * Public Function1 that hands every buddy passed to invoke on to the callback's handleSelfClicked,
 * with no filtering.
 */
package com.lanvino.common.controller.im.adapter

import com.lanvino.common.controller.contacts.buddy.XmppBuddy

class InstantMessageListAdapterUpdateSearchedMessage2(
    private val callback: InstantMessageListAdapter.IInstantMessageListAdapterCallback
) : Function1<XmppBuddy, Unit> {

    override fun invoke(buddy: XmppBuddy) {
        callback.handleSelfClicked(buddy)
    }
}
