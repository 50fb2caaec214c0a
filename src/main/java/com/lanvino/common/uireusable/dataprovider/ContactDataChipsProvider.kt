/*
 * Resolves a chip id by scanning the provider's full-result cursor, building an item from each row
 * until its id matches. Returns null for an empty cursor or no match.
 */
package com.lanvino.common.uireusable.dataprovider

import com.lanvino.common.util.t9.ContactDataItem

class ContactDataChipsProvider(private val contactDataProvider: ContactDataProvider) : IChipsViewDataProvider<ContactDataItem> {

    override fun getItemById(id: String): ContactDataItem? {
        val cursor = contactDataProvider.getFullResults()
        if (cursor.moveToFirst()) {
            do {
                val item = ContactDataProvider.constructDataObject(cursor)
                if (item.id == id) {
                    return item
                }
            } while (cursor.moveToNext())
        }
        return null
    }
}
