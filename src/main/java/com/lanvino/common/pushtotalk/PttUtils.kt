/*
 * Picks a SIP address for an XMPP buddy or a local contact. It tries the dedicated softphone or
 * SIP field first, then falls back to phone numbers in list order.
 */
package com.lanvino.common.pushtotalk

import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.local.Contact

fun getSipUri(xmppBuddy: XmppBuddy) = if (!xmppBuddy.vCard.softphone.isNullOrEmpty()) {
    xmppBuddy.vCard.softphone
} else {
    // The preferred number is used only if it is non-empty. Otherwise the first listed number is
    // taken, and that one is not checked for emptiness.
    xmppBuddy.vCard.phoneList.firstOrNull { it.isPreferred }?.number?.takeIf { it.isNotEmpty() }
            ?: xmppBuddy.vCard.phoneList.firstOrNull()?.number
}

fun getSipUri(contact: Contact) = if (!contact.sipAddress.isNullOrEmpty()) {
    contact.sipAddress
} else {
    // Softphone numbers win over plain phones, and each list yields its first non-empty number.
    // The result is null if none qualify.
    contact.softphones.map { it.number }.firstOrNull { it.isNotEmpty() }
            ?: contact.phones.map { it.number }.firstOrNull { it.isNotEmpty() }
}
