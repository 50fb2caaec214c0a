package com.lanvino.common.controller.contacts.buddy

import com.lanvino.common.controller.contacts.CommonNameFormatter
import com.lanvino.common.controller.contacts.ContactNamesArrangement
import com.lanvino.common.controller.contacts.ContactsSortBy

/**
 * Names XMPP buddies as the contact settings ask: the buddy's first and last names arranged and
 * sorted like address-book contacts. Each method falls back to the vCard names, then to the
 * buddy's display name, then to its address, so a buddy always has a name.
 */
class XmppBuddyNameFormatter(
    private val arrangement: ContactNamesArrangement,
    private val sortBy: ContactsSortBy
) {
    private val common = CommonNameFormatter(arrangement, sortBy)

    fun formatNameForDisplay(buddy: XmppBuddy): CharSequence =
        common.formatNameForDisplay(buddy.firstName, buddy.lastName).ifBlank { fallback(buddy, null) }

    fun formatNameForDisplayAndSignifySortOrder(buddy: XmppBuddy): CharSequence =
        common.formatNameForDisplayAndSignifySortOrder(buddy.firstName, buddy.lastName).ifBlank { fallback(buddy, sortBy) }

    fun formatNameForSorting(buddy: XmppBuddy): String =
        common.formatNameForSorting(buddy.firstName, buddy.lastName).ifBlank {
            com.lanvino.common.controller.contacts.formatNameForSorting(fallback(buddy, null))
        }

    private fun fallback(buddy: XmppBuddy, signify: ContactsSortBy?): CharSequence =
        formatNameFromVCard(buddy.vCard, arrangement, signify).ifBlank {
            buddy.displayName?.takeIf { it.isNotBlank() } ?: buddy.key.jid.rawValue
        }

    companion object {
        /**
         * The vCard's given and family names arranged as asked, the sort-by part emphasised when
         * sortOrderToSignify is given; the formatted name when it has neither; empty without names.
         */
        @JvmStatic
        fun formatNameFromVCard(vCard: VCard?, arrangement: ContactNamesArrangement, sortOrderToSignify: ContactsSortBy?): CharSequence {
            vCard ?: return ""
            val name = CommonNameFormatter.formatName(vCard.givenName?.trim(), vCard.familyName?.trim(), arrangement, sortOrderToSignify)
            return if (name.isNotBlank()) name else vCard.formattedName?.trim() ?: ""
        }
    }
}
