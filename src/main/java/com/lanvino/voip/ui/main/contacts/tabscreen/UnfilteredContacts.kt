/*
 * Bundles the unfiltered contact items as an ordered list and a string-keyed map together with
 * their indexer sections, exposing each constructor argument unchanged.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import com.lanvino.common.customelements.internal.views.indexer.Sections

internal class UnfilteredContacts(
    unfilteredContactsList: List<ContactTabPresenter.Item.WithContact.Unfiltered>,
    unfilteredContactsMap: Map<String, ContactTabPresenter.Item.WithContact.Unfiltered>,
    sortingSections: Sections
) {
    val contactsList = unfilteredContactsList
    val contactsMap = unfilteredContactsMap
    val sections = sortingSections
}
