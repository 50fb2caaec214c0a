/*
 * Builds the contact list for the contacts tab and searches it. getUnfilteredContacts reads the
 * platform contacts provider twice: first for ids, thumbnails and display names, then for
 * structured given and family names that override those names. It returns the list sorted by name,
 * a map keyed by contact id and index sections. getItemsWithFiltering needs that list and map from
 * an earlier call, since it only keeps contacts found in the map.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import android.content.ContentResolver
import android.provider.ContactsContract
import com.lanvino.common.controller.contacts.compareNames
import com.lanvino.common.controller.contacts.formatNameForSorting
import com.lanvino.common.controller.contacts.local.ContactNameFormatter
import com.lanvino.common.controller.contacts.local.data.ContactsDB
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.customelements.internal.views.indexer.Sections
import com.lanvino.common.metrics.PerfLog
import com.lanvino.common.uireusable.dataprovider.QueryFilter
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.forEach
import com.lanvino.voip.R

private const val TAG = "ContactTabPresenter"

internal fun getUnfilteredContacts(
    contentResolver: ContentResolver,
    contactNameFormatter: ContactNameFormatter,
    settings: ISettingsReader<ESetting>
): UnfilteredContacts = PerfLog.logR("getUnfilteredContacts") {
    Log.d(TAG, "Fetching all contacts.")

    // Starts empty so that a null cursor from either query still yields an empty, usable result.
    var unfilteredContactsMap = HashMap<String, ContactTabPresenter.Item.WithContact.Unfiltered>()

    PerfLog.log("getUnfilteredContacts contact table") {
        contentResolver.query(
            ContactsContract.Contacts.CONTENT_URI,
            arrayOf(
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
                ContactsContract.Contacts.DISPLAY_NAME
            ),
            if (settings.getBool(ESetting.ShowAllContacts)) {
                ContactsContract.Contacts.DISPLAY_NAME + " <> ''"
            } else {
                ContactsContract.Contacts.DISPLAY_NAME + " <> '' AND " + ContactsContract.Contacts.IN_VISIBLE_GROUP + " = 1"
            },
            null,
            null,
        )?.use { cursor ->
            Log.d(TAG, "Found ${cursor.count} contacts.")

            // Swapped for a map presized to the row count.
            unfilteredContactsMap = HashMap(cursor.count)
            cursor.forEach {
                val displayName = cursor.getString(2)
                val unfiltered = ContactTabPresenter.Item.WithContact.Unfiltered(
                    contactId = cursor.getString(0),
                    avatarUri = cursor.getString(1),
                    nameForDisplay = displayName,
                    nameForSorting = formatNameForSorting(displayName),
                )
                unfilteredContactsMap[unfiltered.contactId] = unfiltered
            }
        }
    }

    // Structured names, where present, replace the display name based values
    PerfLog.log("getUnfilteredContacts data table") {
        contentResolver.query(
            ContactsContract.Data.CONTENT_URI,
            arrayOf(
                ContactsContract.Data.CONTACT_ID,
                ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
            ),
            ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'",
            null,
            ContactsContract.Data.CONTACT_ID,
        )?.use { cursor ->
            Log.d(TAG, "Found ${cursor.count} rows with names.")

            cursor.forEach {
                // Name rows for contacts excluded by the first query are skipped. If a contact has
                // several structured-name rows, each non-empty one overwrites the previous one.
                unfilteredContactsMap[cursor.getString(0)]?.let { unfiltered ->
                    val firstName = cursor.getString(1)
                    val familyName = cursor.getString(2)
                    // If both parts are null or empty, the display-name-based values from the
                    // first query are kept.
                    if (firstName.isNullOrEmpty() && familyName.isNullOrEmpty()) return@let

                    unfiltered.nameForDisplay = contactNameFormatter.formatNameForDisplayAndSignifySortOrder(firstName, familyName)
                    unfiltered.nameForSorting = contactNameFormatter.formatNameForSorting(firstName, familyName)
                }
            }
        }
    }

    // Sorting has to come after the data-table pass, because that pass can change nameForSorting.
    val unfilteredContactsList: List<ContactTabPresenter.Item.WithContact.Unfiltered> = unfilteredContactsMap.values.sortedWith { item1, item2 -> compareNames(item1.nameForSorting, item2.nameForSorting) }
    return@logR UnfilteredContacts(
        unfilteredContactsList = unfilteredContactsList,
        unfilteredContactsMap = unfilteredContactsMap,
        sortingSections = Sections(unfilteredContactsList.asSequence().map { it.nameForSorting })
    )
}

/**
 * Collects search results from three sources into one list. These are name matches (no prefix or
 * matched data), phone, email and SIP rows whose value starts with the query, and softphone
 * entries from contactsDB. One contact can therefore appear several times, once per matching
 * source or value.
 */
internal fun getItemsWithFiltering(
    unfilteredContactsList: List<ContactTabPresenter.Item.WithContact.Unfiltered>,
    unfilteredContactsMap: Map<String, ContactTabPresenter.Item.WithContact.Unfiltered>,
    searchQuery: String,
    queryFilter: QueryFilter,
    queryTokens: QueryFilter.QueryTokens,
    getString: (Int) -> String,
    contentResolver: ContentResolver,
    contactsDB: ContactsDB,
): List<ContactTabPresenter.Item.WithContact.Filtered> = PerfLog.logR("getItemsWithFiltering") {
    val items = ArrayList<ContactTabPresenter.Item.WithContact.Filtered>()

    unfilteredContactsList.filter { queryFilter.isMatch(it.nameForDisplay, queryTokens) }.also {
        items.addAll(it.map { ContactTabPresenter.Item.WithContact.Filtered(it, prefix = null, matchedData = null) })
    }

    // The three MIME types in the selection are the same platform constants that
    // convertMimetypeForUi maps. The argument "$searchQuery%" makes this a prefix match, so a
    // query "12" matches "1234" but not "5123".
    contentResolver.query(
        ContactsContract.Data.CONTENT_URI,
        arrayOf(
            ContactsContract.Data.CONTACT_ID,
            ContactsContract.Data.MIMETYPE,
            ContactsContract.Data.DATA1,
        ),
        "\n(\n  mimetype = 'vnd.android.cursor.item/phone_v2'\n  OR mimetype = 'vnd.android.cursor.item/email_v2'\n  OR mimetype = 'vnd.android.cursor.item/sip_address'\n)  \nAND \ndata1 LIKE ?\n",
        arrayOf("$searchQuery%"),
        null,
    )?.use { cursor ->
        cursor.forEach {
            val contactId = cursor.getString(0)
            // Data rows for contacts not loaded into the map are skipped, as are rows with null
            // data.
            val contact = unfilteredContactsMap[contactId] ?: return@forEach
            val nonNullData = cursor.getString(2) ?: return@forEach

            items.add(
                ContactTabPresenter.Item.WithContact.Filtered(contact, prefix = convertMimetypeForUi(cursor.getString(1), getString), matchedData = nonNullData)
            )
        }
    }

    // The label is looked up once, outside the loop, and shared by every softphone item.
    val softphoneUiMimetype = getString(R.string.tPhoneTypeSoftphone)
    contactsDB.getIdSoftphonePairForQuery(searchQuery).forEach { (contactId, softphoneData) ->
        unfilteredContactsMap[contactId]?.let { contact ->
            softphoneData.forEach {
                items.add(ContactTabPresenter.Item.WithContact.Filtered(contact, prefix = softphoneUiMimetype, matchedData = it))
            }
        }
    }

    // sortWith is stable. Within an equal name, items keep the order they were added: name match
    // first, then provider data rows, then softphone entries.
    items.sortWith { item1, item2 -> compareNames(item1.unfiltered.nameForSorting, item2.unfiltered.nameForSorting) }
    items
}

/**
 * Turns a raw MIME type into a localized label shown as an item's prefix.
 */
internal fun convertMimetypeForUi(
    rawMimetype: String,
    getString: (Int) -> String
): String = when (rawMimetype) {
    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE -> getString(R.string.tPhoneTypePhone)
    ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE -> getString(R.string.ce_contact_email)
    ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE -> getString(R.string.tSipAddress)
    else -> {
        // For any other type, CrashInDebug is called with the raw value, and the literal "Unknown"
        // is returned as the label.
        CrashInDebug.with(TAG, "Unknown mimetype: $rawMimetype")
        "Unknown"
    }
}
