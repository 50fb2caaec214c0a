package com.lanvino.common.controller.collaboration.rx.api

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.collaboration.rx.entities.CollabAccount

/** Makes the accounts conference work needs from the user's settings. */
interface ConferenceEntityManager {
    /**
     * A conference account (not made in the SDK yet) for the conference at [conferenceLink], or
     * for the user's own conference (the host conference link) when null.
     */
    fun createCollabAccount(conferenceLink: String?): CollabAccount

    /** The user's XMPP account to chat in conferences with, null when there is none. */
    fun getXmppChatAccount(): Account?
}
