package com.lanvino.common.controller.contacts.buddy

import com.lanvino.common.controller.contacts.compareNames

/**
 * Orders XMPP buddies by their sort names from the formatter (punctuation, then letters, then
 * numbers, like contacts), the address breaking ties so the order is stable.
 */
class XmppBuddyComparator(private val formatter: XmppBuddyNameFormatter) : Comparator<XmppBuddy> {
    override fun compare(l: XmppBuddy, r: XmppBuddy): Int {
        val byName = compareNames(formatter.formatNameForSorting(l), formatter.formatNameForSorting(r))
        return if (byName != 0) byName else l.key.jid.rawValue.compareTo(r.key.jid.rawValue)
    }
}
