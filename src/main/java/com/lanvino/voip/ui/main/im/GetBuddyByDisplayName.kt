package com.lanvino.voip.ui.main.im

import com.lanvino.common.controller.contacts.buddy.XmppBuddy

/**
 * Lets the presenter's display-name lookup be passed as a function. The result may be null.
 */
private class GetBuddyByDisplayName(private val presenter: ConvPresenter) : (String) -> XmppBuddy? {
    override fun invoke(displayName: String): XmppBuddy? {
        return presenter.getBuddyByDisplayName(displayName)
    }
}
