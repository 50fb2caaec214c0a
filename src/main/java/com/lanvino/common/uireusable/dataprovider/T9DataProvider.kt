package com.lanvino.common.uireusable.dataprovider

import com.lanvino.common.controller.contacts.buddy.SipBuddies
import com.lanvino.common.controller.contacts.buddy.VCardPhoneNumber
import com.lanvino.common.controller.presence.EPresenceStatus

/**
 * Null when no SIP buddy is linked to contactId.
 */
internal fun getPresenceForContact(sipBuddies: SipBuddies, contactId: String): EPresenceStatus? {
    val buddyOpt = sipBuddies.getSipBuddyByContactId(contactId)
    if (buddyOpt.hasValue) {
        return buddyOpt.value.presence.status
    }
    return null
}

internal fun encodeVCardNumberType(phoneType: VCardPhoneNumber.Type) : Int {
    // Shifts the ordinal down by 1000, so ordinal 2 encodes as -998. decodeVCardNumberType adds it
    // back.
    return phoneType.ordinal - 1000
}

internal fun nonNullString(string: String?): String {
    return if (string == null) "" else string
}
