package com.lanvino.voip.ui.main.contacts.tabscreen

import com.lanvino.common.customelements.internal.views.indexer.Sections

/**
 * Holds the same contacts as an ordered list and as a string-keyed map, plus their sections.
 */
internal class UnfilteredContacts(
    val contactsList: List<ContactTabPresenter.Item.WithContact.Unfiltered>,
    val contactsMap: Map<String, ContactTabPresenter.Item.WithContact.Unfiltered>,
    val sections: Sections
)
