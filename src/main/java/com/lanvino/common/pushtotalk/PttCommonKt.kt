/*
 * Works out what the push-to-talk mic button shows for a session. The icon comes from the
 * session's kind, direction and state. The remote party's picture comes from the XMPP buddy list
 * or the local contacts. mapForMicButton joins getMicIcon and getPttContactData into one
 * PttMicButtonImages.
 */
package com.lanvino.common.pushtotalk

import com.lanvino.common.R
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.pushtotalk.PttConversations.PttSession

private const val TAG = "PttCommon"

/**
 * Only three cases leave the pending icon: outgoing Active, outgoing Talking and incoming Talking.
 * Incoming Talking shares the connected-not-talking icon with outgoing Active. None and Tentative
 * are always pending.
 */
fun getMicIcon(session: PttSession): Int = when (session) {
    is PttSession.None -> R.drawable.ic_ptt_pending
    is PttSession.Some.Tentative -> R.drawable.ic_ptt_pending
    is PttSession.Some.Ongoing -> when (session.direction) {
        is PttSession.Some.Ongoing.Direction.Outgoing -> when (session.state) {
            PttSession.Some.Ongoing.State.Idle -> R.drawable.ic_ptt_pending
            PttSession.Some.Ongoing.State.Initiated -> R.drawable.ic_ptt_pending
            PttSession.Some.Ongoing.State.Active -> R.drawable.ic_ptt_connected_not_talking
            PttSession.Some.Ongoing.State.Talking -> R.drawable.ic_ptt_connected_talking
            PttSession.Some.Ongoing.State.Ending -> R.drawable.ic_ptt_pending
        }
        is PttSession.Some.Ongoing.Direction.Incoming -> when (session.state) {
            PttSession.Some.Ongoing.State.Talking -> R.drawable.ic_ptt_connected_not_talking
            PttSession.Some.Ongoing.State.Idle -> R.drawable.ic_ptt_pending
            PttSession.Some.Ongoing.State.Initiated -> R.drawable.ic_ptt_pending
            PttSession.Some.Ongoing.State.Active -> R.drawable.ic_ptt_pending
            PttSession.Some.Ongoing.State.Ending -> R.drawable.ic_ptt_pending
        }
    }
}

/**
 * The contact lookup runs again on each call, so each call scans the buddy list or calls
 * findContactByNumber.
 */
fun PttSession.mapForMicButton(xmppBuddies: XmppBuddies, findContactByNumber: (input: String) -> Contact?): PttMicButtonImages {
    val contactData = getPttContactData(this, xmppBuddies, findContactByNumber)
    return PttMicButtonImages(getMicIcon(this), contactData.photoBitmap, contactData.photoUri)
}

/**
 * An Xmpp identity gives the matched buddy's avatar icon with no photo URI. A Sip identity gives
 * the found contact's photo URI with no bitmap. Both also carry a SIP URI built from the match.
 */
fun getPttContactData(pttSession: PttSession, xmppBuddies: XmppBuddies, findContactByNumber: (input: String) -> Contact?): PttContactData {
    // A session without a remote identity, or any identity that matches nobody, yields data with
    // every value null.
    val remoteIdentity = pttSession.remoteIdentity ?: return PttContactData(null, null, null)
    val dest = when (remoteIdentity.type) {
        PttIdentity.Type.Xmpp -> {
            val buddy = xmppBuddies.allBuddies
                .firstOrNull { it.key.jid.rawValue.equals(remoteIdentity.username, ignoreCase = true) }
                ?: return PttContactData(null, null, null)
            PttContactData(getSipUri(buddy), buddy.avatarIcon, null)
        }
        PttIdentity.Type.Sip -> {
            val contact = findContactByNumber(remoteIdentity.username) ?: return PttContactData(null, null, null)
            PttContactData(getSipUri(contact), null, contact.photoUri)
        }
    }
    return dest
}
