/*
 * Resolves a chip id by scanning the SMS recipients provider's full-result cursor and building an
 * item per row until its id matches. Returns null for an empty cursor or no match.
 */
package com.lanvino.common.uireusable.dataprovider

import com.lanvino.common.util.t9.ContactDataItem

class SmsRecipientChipsProvider(private val smsRecipientsDataProvider: SmsRecipientsDataProvider) : IChipsViewDataProvider<ContactDataItem> {

    override fun getItemById(id: String): ContactDataItem? {
        val cursor = smsRecipientsDataProvider.getFullResults()
        if (cursor.moveToFirst()) {
            do {
                val item = SmsRecipientsDataProvider.constructDataObject(cursor)
                if (item.id == id) {
                    return item
                }
            } while (cursor.moveToNext())
        }
        return null
    }
}
