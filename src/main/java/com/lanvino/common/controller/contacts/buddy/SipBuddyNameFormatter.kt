/*
 * Builds display, sort-order and sorting names for a buddy from its contact through
 * ContactNameFormatter. Each method falls back to the key formatted as an email-style address when
 * the formatter returns empty text, so a contact with no name fields is shown and sorted by its
 * address.
 */
package com.lanvino.common.controller.contacts.buddy

import com.lanvino.common.controller.contacts.local.ContactNameFormatter

class SipBuddyNameFormatter(private val contactNameFormatter: ContactNameFormatter) {

    fun formatNameForDisplay(sipBuddy: SipBuddy): CharSequence {
        val contact = sipBuddy.contact
        val displayName = contactNameFormatter.formatNameForDisplay(contact)
        // Depends on the contact set during a buddy reload; whatever the formatter does with it
        // decides whether the fallback is used.
        return if (displayName.isEmpty()) sipBuddy.key.formattedAsEmailAddress else displayName
    }

    fun formatNameForDisplayAndSignifySortOrder(sipBuddy: SipBuddy): CharSequence {
        val contact = sipBuddy.contact
        val displayName = contactNameFormatter.formatNameForDisplayAndSignifySortOrder(contact)
        return if (displayName.isEmpty()) sipBuddy.key.formattedAsEmailAddress else displayName
    }

    fun formatNameForSorting(sipBuddy: SipBuddy): CharSequence {
        val contact = sipBuddy.contact
        val sortableName = contactNameFormatter.formatNameForSorting(contact)
        return if (sortableName.isEmpty()) sipBuddy.key.formattedAsEmailAddress else sortableName
    }
}
