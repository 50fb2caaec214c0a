/*
 * Resolves a phone number or SIP address to a Contact, and builds local contacts from rows of the
 * Android contacts provider. findContactByNumber and findContactByNumberAndName first strip any
 * URI scheme with cleanupNumber. findContactEverywhere then checks the voicemail number, the local
 * contacts (softphone table, phone lookup, DATA1 match), XMPP buddies, LDAP and the friend
 * directory, in that order, and returns the first hit. Local contacts come from
 * ContactsContract.Data rows read through PROJECTION and MIMETYPES_CLAUSE by
 * getLocalContactFromCursor, then get extension and softphone data from ContactsDB.
 * trackContactChanges wraps getContactById in an Observable that emits the contact again whenever
 * its last-updated timestamp changes.
 */
package com.lanvino.common.controller.contacts.local

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.database.ContentObserver
import android.database.Cursor
import android.net.Uri
import android.provider.ContactsContract
import android.telephony.PhoneNumberUtils
import android.text.TextUtils

import com.lanvino.common.R
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.BuddyConversion
import com.lanvino.common.controller.contacts.buddy.SipBuddies
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.genband.GenbandContactDataConversion
import com.lanvino.common.controller.contacts.genband.GenbandContactModule
import com.lanvino.common.controller.contacts.ldap.LdapContactDataConversion
import com.lanvino.common.controller.contacts.ldap.LdapModule
import com.lanvino.common.controller.contacts.local.data.ContactEmailAddressData
import com.lanvino.common.controller.contacts.local.data.ContactsDB
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.permission.PermissionChecker
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.SipAddressUtils
import com.lanvino.common.util.Validator
import com.lanvino.common.util.genband.FriendUtils

import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

private const val TAG = "ContactFetcher"
/**
 * Positions of the columns in PROJECTION; getLocalContactFromCursor reads by position, so each
 * constant must equal its column's index there and both must change together.
 */
private const val CONTACT_ID_IDX = 0
private const val RAW_CONTACT_ID_IDX = 1
private const val MIMETYPE_IDX = 2
private const val DISPLAY_NAME_IDX = 3
private const val PHOTO_URI_IDX = 4
private const val DATA1_IDX = 5
private const val DATA2_IDX = 6
private const val DATA3_IDX = 7
private const val DATA4_IDX = 8
private const val DATA5_IDX = 9
private const val CUSTOM_RINGTONE_IDX = 10
/**
 * Shared projection for every ContactsContract.Data query here, so the index constants above are
 * valid on each of those cursors; DATA5_IDX points at DATA6, which holds the name suffix for
 * StructuredName rows.
 */
private val PROJECTION = arrayOf(
        ContactsContract.Data.CONTACT_ID,
        ContactsContract.Data.RAW_CONTACT_ID,
        ContactsContract.Data.MIMETYPE,
        ContactsContract.Data.DISPLAY_NAME,
        ContactsContract.CommonDataKinds.StructuredName.PHOTO_URI,
        ContactsContract.Data.DATA1,
        ContactsContract.Data.DATA2,
        ContactsContract.Data.DATA3,
        ContactsContract.Data.DATA4,
        ContactsContract.Data.DATA6,
        ContactsContract.PhoneLookup.CUSTOM_RINGTONE)

/**
 * OR-list of the five data kinds a Contact is built from; callers always wrap it in parentheses
 * before ANDing it with their own selection, since without them AND would bind only to the last
 * mimetype test.
 */
private val MIMETYPES_CLAUSE = " mimetype = '" +
        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'\n" +
        "OR mimetype = '" + ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE + "'\n" +
        "OR mimetype = '" + ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE + "'\n" +
        "OR mimetype = '" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'\n" +
        "OR mimetype = '" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "' "

/**
 * Emits the contact once, then for LOCAL and LOCAL_AND_BUDDY contacts keeps emitting a freshly
 * loaded copy after each change to it; other types complete right after the first item, and a
 * missing contact errors at once.
 */
fun trackContactChanges(context: Context, permissionChecker: PermissionChecker,
                        contactsDB: ContactsDB, contactId: String?): Observable<Contact> {
    return Observable.create<Contact> { emitter ->
        try {
            // Last CONTACT_LAST_UPDATED_TIMESTAMP seen; the observer compares against it to ignore
            // provider notifications that did not touch this contact.
            var mContactTimestamp = ""
            var contact = getContactById(context, permissionChecker, contactsDB, contactId)
            if (contact == null) {
                emitter.tryOnError(RuntimeException("Contact is null, not found or removed, id: $contactId"))
                return@create
            }
            emitter.onNext(contact)

            if (contact.type == Contact.Type.LOCAL ||
                    contact.type == Contact.Type.LOCAL_AND_BUDDY) {

                // The Contacts row URI is built from intId; the timestamp is read from this URI
                // both now and inside the observer.
                val contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact.intId.toLong())
                mContactTimestamp = getContactTimestamp(context, contactUri)
                // An empty timestamp means the row could not be read, so the stream completes
                // after one item instead of observing a contact it cannot track.
                if (TextUtils.isEmpty(mContactTimestamp)) {
                    emitter.onComplete()
                    return@create
                }
                // The observer watches the whole Contacts table, so it fires for any contact; the
                // timestamp comparison below decides whether this one changed.
                val contentObserver = object : ContentObserver(null) {
                    override fun onChange(selfChange: Boolean) {
                        // Forwards the one-argument callback to the two-argument one so both
                        // callback forms run the same reload logic.
                        onChange(selfChange, ContactsContract.Contacts.CONTENT_URI)
                    }

                    override fun onChange(selfChange: Boolean, uri: Uri?) {
                        Log.inDebug(TAG, "contactsTest: something changed")
                        val timestamp = getContactTimestamp(context, contactUri)
                        if (!TextUtils.equals(mContactTimestamp, timestamp)) {
                            var freshContact: Contact? = null
                            // A changed but empty timestamp means the contact row is gone, so
                            // freshContact stays null and the stream ends with an error.
                            if (!TextUtils.isEmpty(timestamp)) {
                                mContactTimestamp = timestamp
                                freshContact = getContactById(context, permissionChecker, contactsDB, contactId)
                            }
                            if (freshContact != null) {
                                emitter.onNext(freshContact)
                            } else {
                                emitter.tryOnError(NullPointerException("Contact is null, not found or removed"))
                            }
                        }
                    }
                }
                // notifyForDescendants is false, matching the table URI itself; the observer stays
                // registered until the subscriber disposes.
                context.contentResolver.registerContentObserver(ContactsContract.Contacts.CONTENT_URI, false, contentObserver)
                // Disposal unregisters the observer, so each subscription owns exactly one
                // registration and does not keep the observer alive after it ends.
                emitter.setCancellable {
                    context.contentResolver.unregisterContentObserver(contentObserver)
                }
            }
            else {
                emitter.onComplete()
            }
        } catch (e: Exception) {
            // Failures while loading or registering go to the debug crash helper and then to the
            // subscriber through tryOnError.
            CrashInDebug.with(TAG, e)
            emitter.tryOnError(e)
        }
    }
            .subscribeOn(Schedulers.io())
}

/**
 * Public entry that adds the checks the private overload lacks: an empty or null id and a missing
 * READ_CONTACTS permission both give null before any query is run.
 */
fun getContactById(context: Context, permissionChecker: PermissionChecker, contactsDB: ContactsDB, contactId: String?): Contact? {
    if (contactId.isNullOrEmpty()) {
        Log.e(TAG, "ContactId is empty.")
        return null
    }
    if (!permissionChecker.isPermissionGranted(Manifest.permission.READ_CONTACTS)) {
        Log.w(TAG, "READ_CONTACTS permission not granted.")
        return null
    }

    var contact = getContactById(context, contactId)
    // Merges extension, domain and softphones from the app database; this is a no-op when no
    // provider rows were found.
    addExternalData(contactsDB, contact)
    return contact
}

/**
 * Precondition: the cursor is on the first row of a contact. Rows are consumed while CONTACT_ID
 * stays the same, so one contact's rows must be adjacent, and the cursor ends on the next
 * contact's first row or past the end.
 */
private fun getLocalContactFromCursor(cursor: Cursor): Contact {
    var contact = Contact(Contact.Type.LOCAL, cursor.getString(CONTACT_ID_IDX))
    contact.rawId = cursor.getInt(RAW_CONTACT_ID_IDX)
    contact.displayName = cursor.getString(DISPLAY_NAME_IDX)
    contact.photoUri = cursor.getString(PHOTO_URI_IDX)
    // A null custom ringtone becomes an empty string, so ringToneUri is never null for local
    // contacts.
    contact.ringToneUri = cursor.getString(CUSTOM_RINGTONE_IDX).run {
        if (isNullOrEmpty()) {
            ""
        } else {
            this
        }
    }
    // do-while, because the caller already moved to the first row, and that row must be handled
    // before advancing.
    do {
        when (cursor.getString(MIMETYPE_IDX)) {
            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE -> {
                // For StructuredName rows DATA2 is the given name, DATA3 the family name, DATA4
                // the prefix and DATA6 the suffix; nulls become empty strings.
                val firstName = cursor.getString(DATA2_IDX).run { if (isNullOrEmpty()) "" else this }
                val lastName = cursor.getString(DATA3_IDX).run { if (isNullOrEmpty()) "" else this }
                contact.firstName = firstName
                contact.lastName = lastName

                val prefixName = cursor.getString(DATA4_IDX).run { if (isNullOrEmpty()) "" else this }
                val suffixName = cursor.getString(DATA5_IDX).run { if (isNullOrEmpty()) "" else this }
                contact.prefixName = prefixName
                contact.suffixName = suffixName
            }
            ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE -> {
                // For Organization rows DATA1 is the company name.
                contact.company = cursor.getString(DATA1_IDX).run { if (isNullOrEmpty()) "" else this }
            }
            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE -> {
                val number = cursor.getString(DATA1_IDX)
                if (!TextUtils.isEmpty(number)) {
                    // For Phone rows DATA2 is the type constant and DATA3 the label, which is kept
                    // only for TYPE_CUSTOM and is null otherwise.
                    val type = cursor.getInt(DATA2_IDX)
                    val customLabel = cursor
                            .takeIf { type == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM }
                            ?.getString(DATA3_IDX)
                    // PhoneNumberUtils.compare ignores formatting, so 555-0100 and 5550100 count
                    // as one number; the first row's type and label win.
                    var numberAlreadyAdded = false
                    for (phoneNumber in contact.phones) {
                        if (PhoneNumberUtils.compare(phoneNumber.number, number)) {
                            numberAlreadyAdded = true
                            break
                        }
                    }
                    if (!numberAlreadyAdded) {
                        contact.phones.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, type, number, customLabel))
                    }
                }
            }
            ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE -> {
                val sipAddress = cursor.getString(DATA1_IDX)
                // An empty SIP address is stored as null; if a contact has several SIP rows, the
                // last one read is kept.
                contact.sipAddress = if (TextUtils.isEmpty(sipAddress)) null else sipAddress
            }
            ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE -> {
                // For Email rows DATA1 is the address, DATA2 the raw type mapped by fromRawType
                // and DATA3 the label; emails are not deduplicated.
                val emailAddress = cursor.getString(DATA1_IDX).run { if (isNullOrEmpty()) "" else this }
                val emailType = ContactEmailAddressData.Type.fromRawType(cursor.getInt(DATA2_IDX))
                val emailTypeLabel = cursor.getString(DATA3_IDX)
                contact.emails.add(ContactEmailAddressData(emailAddress, emailType, emailTypeLabel))
            }
       }
    } while (cursor.moveToNext() && contact.id == cursor.getString(CONTACT_ID_IDX))
    return contact
}

/**
 * Accepts null so callers can pass a lookup result through without checking it; softphones are
 * appended to any the contact already holds.
 */
private fun addExternalData(contactsDB: ContactsDB, contact: Contact?) {
    contact ?: return

    contactsDB.getExtensionData(contact.id)?.let {
        contact.extension = it.number
        contact.domain = it.domain
    }
    contact.softphones.addAll(contactsDB.getAllSoftphones(contact.id))
}

/**
 * Returns the timestamp as text, or an empty string when the query returns no cursor or no row, or
 * throws; callers treat empty as "unavailable".
 */
private fun getContactTimestamp(context: Context, contactUri: Uri): String {
    var contactTimestamp = ""
    try {
        context.contentResolver
                .query(contactUri,
                        arrayOf(ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP),
                        null, null, null)
                .use {
                    if (it != null && it.moveToFirst()) {
                        contactTimestamp = it.getString(0)
                    }
                }
    } catch (e: Exception) {
        CrashInDebug.with(TAG, "An exception has occurred while getting contact's timestamp", e)
    }
    return contactTimestamp
}

/**
 * Same lookup with no display-name filter.
 */
fun findContactByNumber(context: Context, permissionChecker: PermissionChecker, contactsDB: ContactsDB,
                        sipBuddies: SipBuddies, xmppBudies: Collection<XmppBuddy>,
                        settings: ISettingsReader<ESetting>, ldapModule: LdapModule?,
                        accounts: IAccounts, genbandContactModule: GenbandContactModule?,
                        number: String?): Contact? {
    return findContactByNumberAndName(context, permissionChecker, contactsDB, sipBuddies, xmppBudies, settings,
            ldapModule, accounts, genbandContactModule, number, null)
}

fun findContactByNumberAndName(context: Context, permissionChecker: PermissionChecker,
                               contactsDB: ContactsDB, sipBuddies: SipBuddies,
                               xmppBudies: Collection<XmppBuddy>, settings: ISettingsReader<ESetting>,
                               ldapModule: LdapModule?, accounts: IAccounts,
                               genbandContactModule: GenbandContactModule?,
                               number: String?, displayName: String?): Contact? {
    // Scheme prefixes are stripped first; a null, empty or scheme-only input yields an empty
    // string, so null is returned without touching any source.
    val searchNumber = cleanupNumber(number)
    return if (!TextUtils.isEmpty(searchNumber))
        findContactEverywhere(context, permissionChecker, contactsDB, sipBuddies, xmppBudies, settings,
                ldapModule, accounts, genbandContactModule, searchNumber, displayName)
    else
        null
}

/**
 * Sources are tried in a fixed order and the first non-null result wins, so a local contact hides
 * an XMPP, LDAP or friend entry with the same number.
 */
private fun findContactEverywhere(context: Context, permissionChecker: PermissionChecker, contactsDB: ContactsDB,
                                  sipBuddies: SipBuddies, xmppBudies: Collection<XmppBuddy>,
                                  settings: ISettingsReader<ESetting>, ldapModule: LdapModule?,
                                  accounts: IAccounts, genbandContactModule: GenbandContactModule?,
                                  searchNumber: String, searchDisplayName: String?): Contact? {
    // step 1: voice mail number
    val voiceMail = checkIfVoiceMailNumber(context, accounts, searchNumber)
    if (voiceMail != null)
        return voiceMail
    // Thread.interrupted clears the interrupt flag while checking it, so a cancelled lookup
    // returns null between steps rather than starting the next source.
    if (Thread.interrupted())
        return null

    // step 2: contacts and local stored softphone numbers
    var localContact: Contact? = null
    // Without READ_CONTACTS only the local step is skipped; buddies, LDAP and friends are still
    // searched.
    if (permissionChecker.isPermissionGranted(Manifest.permission.READ_CONTACTS)) {
        localContact = findLocalContact(context, settings, contactsDB, searchNumber, searchDisplayName)
    }
    if (Thread.interrupted())
        return null
    if (localContact != null) {
        // Only local hits are checked against SIP buddies; a match upgrades them to
        // LOCAL_AND_BUDDY with presence.
        addSipBuddyInfoIfSipBuddy(localContact, sipBuddies)
        return localContact
    }
    if (Thread.interrupted())
        return null

    // step 3: xmpp buddies
    val buddy = findBuddy(xmppBudies, searchNumber, searchDisplayName)
    if (buddy != null)
        return buddy
    if (Thread.interrupted())
        return null

    // step 4: ldap directory
    val ldap = findLdapContact(ldapModule, searchNumber, searchDisplayName)
    if (ldap != null)
        return ldap
    if (Thread.interrupted())
        return null

    // step 5: friend contacts
    val genbandFriend = findGenbandFriendContact(accounts, genbandContactModule, searchNumber, searchDisplayName)
    if (genbandFriend != null)
        return genbandFriend

    return null
}

/**
 * Tries the softphone table, then provider phone lookup, then an exact DATA1 match, and stops at
 * the first hit.
 */
private fun findLocalContact(context: Context, settings: ISettingsReader<ESetting>, contactsDB: ContactsDB,
                             searchNumber: String, searchDisplayName: String?): Contact? {
    // check if it is a known softphone number
    var localContact: Contact? = searchSoftphoneDatabase(context, settings, contactsDB, searchNumber, searchDisplayName)
    // check if we can find local contact with same number
    if (localContact == null) {
        localContact = searchAndroidDatabaseByNumber(context, searchNumber, searchDisplayName)
    }

    // check if we have a local contact stored with same sip address
    if (localContact == null) {
        localContact = searchAndroidDatabaseBySipAddress(context, searchNumber, searchDisplayName)
    }

    // External data is merged here for all three paths, since the by-number and by-address
    // searches load through the private overload, which does not add it.
    addExternalData(contactsDB, localContact)
    return localContact
}

private fun searchSoftphoneDatabase(context: Context, settings: ISettingsReader<ESetting>,
                                    contactsDB: ContactsDB, searchNumber: String,
                                    searchDisplayName: String?): Contact? {
    // With HaveSoftphoneType set, ids come from the full search number; otherwise the domain is
    // removed and the ids are the keys of the id-to-softphone map.
    val softphoneIds: List<String> = if (settings.getBool(ESetting.HaveSoftphoneType)) {
        contactsDB.getContactIds(searchNumber)
    } else {
        val numberWithoutDomain = SipAddressUtils.removeDomain(searchNumber)
        ArrayList(contactsDB.getIdSoftphonePairForQuery(numberWithoutDomain)
                .keys)
    }
    if (softphoneIds.isEmpty()) { // no ids are found, return null
        return null
    }

    val selections = ArrayList<String>()
    val selectionArgs = ArrayList<String>()
    // One placeholder per id; ids 3 and 7 give "contact_id = ? OR contact_id = ?" with args 3 and
    // 7.
    for (id in softphoneIds) {
        selections.add(ContactsContract.Data.CONTACT_ID + " = ?")
        selectionArgs.add(id)
    }

    var selection = TextUtils.join(" OR ", selections)

    // add display name to selection
    if (!TextUtils.isEmpty(searchDisplayName)) {
        // The name argument is appended after the ids to match the order of the placeholders; LIKE
        // with no wildcards in the query string works as a case-insensitive match for ASCII in
        // SQLite.
        selection = "($selection) AND (${ContactsContract.Data.DISPLAY_NAME} LIKE ?)"
        selectionArgs.add(searchDisplayName!!)
    }

    selection = "($selection) AND ($MIMETYPES_CLAUSE)"
    var contact: Contact? = null
    try {
        context.contentResolver.query(ContactsContract.Data.CONTENT_URI,
                PROJECTION, selection, selectionArgs.toTypedArray(), null).use {
            if (it != null && it.moveToFirst()) {
                // Only the first contact in the cursor is built, even when several softphone ids
                // matched.
                contact = getLocalContactFromCursor(it)
            } else {
                Log.inDebug(TAG, "No softphone data found for $searchNumber")
            }
        }
    } catch (e: Exception) {
        CrashInDebug.with(TAG, e)
    }
    return contact
}

/**
 * Uses the provider's PhoneLookup filter on the number without its domain; with no display name
 * the first match is taken, otherwise the first row whose name matches case-insensitively.
 */
private fun searchAndroidDatabaseByNumber(context: Context, searchNumber: String, searchDisplayName: String?): Contact? {
    val numberWithoutDomain = SipAddressUtils.removeDomain(searchNumber)
    if (TextUtils.isEmpty(numberWithoutDomain)) {
        Log.e(TAG, "numberWithoutDomain is empty, so not starting contact search query")
        return null
    }
    val contactLookupUri: Uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
            Uri.encode(numberWithoutDomain))
    context.contentResolver.query(contactLookupUri,
            arrayOf(ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data._ID),
            null, null, null).use { cur ->
        cur ?: return null
        try {
            if (cur.moveToNext()) {
                if (TextUtils.isEmpty(searchDisplayName)) {
                    // In PhoneLookup results _ID is the contact id, which the private overload
                    // then uses to load every data row.
                    val contactId = cur.getString(cur.getColumnIndex(ContactsContract.Data._ID))

                            return getContactById(context, contactId)
                } else {
                    do {
                        val displayName = cur.getString(cur.getColumnIndexOrThrow(
                                ContactsContract.Data.DISPLAY_NAME))
                        if (displayName.equals(searchDisplayName, ignoreCase = true)) {
                            val contactId = cur.getString(cur.getColumnIndex(ContactsContract.Data._ID))

                            return getContactById(context, contactId)
                        }
                    } while (cur.moveToNext())
                }
            }
        } catch (e: IllegalArgumentException) {
            cur.close()
            Log.i(TAG, "index with column ContactsContract.PhoneLookup.DISPLAY_NAME does not exist")
            return null
        } catch (e: Exception) {
            CrashInDebug.with(TAG, e)
        }
    }
    return null
}

/**
 * Matches DATA1 exactly against the full search number across all kinds in MIMETYPES_CLAUSE,
 * optionally filtered by display name, then reloads the whole contact by its id.
 */
private fun searchAndroidDatabaseBySipAddress(context: Context, searchNumber: String, searchDisplayName: String?): Contact? {
    val selectionArgs = ArrayList<String>().apply { add(searchNumber) }
    val selection: String
    if (!TextUtils.isEmpty(searchDisplayName)) {
        selectionArgs.add(searchDisplayName!!)
        selection = "(${ContactsContract.Data.DATA1} = ?) AND " +
                "(${ContactsContract.Contacts.DISPLAY_NAME} LIKE ?)"
    } else {
        selection = "${ContactsContract.Data.DATA1} = ?"
    }
    val query = "($selection) AND ($MIMETYPES_CLAUSE)"
    var contact: Contact? = null
    try {
        context.contentResolver.query(ContactsContract.Data.CONTENT_URI,
                PROJECTION, query, selectionArgs.toTypedArray(), null).use {
            if (it != null && it.moveToFirst()) {
                contact = getContactById(context, it.getString(CONTACT_ID_IDX))
            } else {
                Log.inDebug(TAG, "No data found for $searchNumber in the Android database by sip address.")
            }
        }
    } catch (e: Exception) {
        CrashInDebug.with(TAG, e)
    }
    return contact
}

/**
 * Converts the chosen XMPP buddy into a Contact, or returns null when none matched.
 */
private fun findBuddy(xmppBuddies: Collection<XmppBuddy>, searchNumber: String,
                      searchDisplayName: String?): Contact? {
    val buddy = getXmppBuddyByNumberAndDisplayName(xmppBuddies, searchNumber, searchDisplayName)
    return buddy?.let { BuddyConversion.getContact(it) }
}

private fun findLdapContact(ldapModule: LdapModule?, searchNumber: String, searchDisplayName: String?): Contact? {
    // A null module or a directory miss both give null.
    return ldapModule?.getContact(searchNumber, searchDisplayName)?.let { LdapContactDataConversion.getDirectoryContact(it) }
}

/**
 * Needs both a primary account and the friend module; the name filter, when given, is an exact
 * case-sensitive match.
 */
private fun findGenbandFriendContact(accounts: IAccounts, genbandContactModule: GenbandContactModule?,
                                     searchNumber: String, searchDisplayName: String?): Contact? {
    val account = accounts.getPrimaryAccount()
    var genbandFriendContact: Contact? = null
    if (account != null && genbandContactModule != null) {
        // Bare numbers are expanded to a full user@domain id; addresses that already have @ get
        // their host replaced using the account.
        val searchId: String = if (!searchNumber.contains("@")) {
            FriendUtils.makeFullUserNameAndDomain(searchNumber)
        } else {
            FriendUtils.replaceIpWithDomain(searchNumber, account)
        }
        val friendContact = genbandContactModule.getFriendContactByPrimaryAddress(searchId)
        if (friendContact != null) {
            if ((TextUtils.isEmpty(searchDisplayName)
                            || TextUtils.equals(friendContact.displayName, searchDisplayName))) {
                genbandFriendContact = GenbandContactDataConversion.getFriendsContact(friendContact)
            }
        }
    }
    return genbandFriendContact
}

/**
 * Looks the buddy up by the local contact id and, if one exists, copies its key and presence; that
 * type change also makes trackContactChanges observe the contact.
 */
private fun addSipBuddyInfoIfSipBuddy(contact: Contact, sipBuddies: SipBuddies) {
    val buddyForLocalContact = sipBuddies.getSipBuddyByContactId(contact.id)
    if (buddyForLocalContact.hasValue) {
        contact.type = Contact.Type.LOCAL_AND_BUDDY
        contact.buddyKey = buddyForLocalContact.value.uniqueIdentifier
        contact.presence = buddyForLocalContact.value.presence
    }
}

/**
 * Exact string match against the primary account's VMNumber after scheme stripping, e.g. VMNumber
 * *86 matches only *86; the result has an empty id and a localized name.
 */
private fun checkIfVoiceMailNumber(context: Context, accounts: IAccounts, searchNumber: String): Contact? {
    val account = accounts.getPrimaryAccount()
    if (account != null) {
        val vmNumber = account.getStr(EAccountSetting.VMNumber)
        if (!TextUtils.isEmpty(vmNumber) && vmNumber == searchNumber) {
            return Contact(Contact.Type.VOICE_MAIL, "").apply {
                displayName = context.getString(R.string.tVoiceMail)
            }
        }
    }
    return null
}

/**
 * Drops everything up to the first colon when that colon is past index 0 and before any @. For
 * example, sip:alice@host gives alice@host and tel:+1555 gives +1555, while alice@host:5060 and
 * :123 are left as they are.
 */
private fun cleanupNumber(number: String?): String {
    if (TextUtils.isEmpty(number)) {
        return ""
    }
    var searchNumber = number!!

    if (searchNumber.indexOf(":").let { it >0 && (it < searchNumber.indexOf("@") || searchNumber.indexOf("@") == -1) }) {
        searchNumber = searchNumber.substring(searchNumber.indexOf(":")+1)
    }
    return searchNumber
}

// lookup for xmppBuddy with specified number and display name
private fun getXmppBuddyByNumberAndDisplayName(xmppBuddies: Collection<XmppBuddy>, number: String,
                                               displayName: String?): XmppBuddy? {
    // A buddy whose IM address matches is not also tested by vCard, because of the else-if below.
    val xmppBuddyListWithSameImAddress = ArrayList<XmppBuddy>()
    val xmppBuddyListWithVCardNumberMatch = ArrayList<XmppBuddy>()
    for (xmppBuddy in xmppBuddies) {
        if (TextUtils.equals(xmppBuddy.imAddress, number)) {
            xmppBuddyListWithSameImAddress.add(xmppBuddy)
        } else if (matchVCardNumber(number, xmppBuddy)) {
            xmppBuddyListWithVCardNumberMatch.add(xmppBuddy)
        }
    }

    // preferred buddy for specified number and name
    for (buddy in xmppBuddyListWithSameImAddress) {
        if (TextUtils.isEmpty(displayName) || TextUtils.equals(buddy.displayName, displayName)) {
            return buddy
        }
    }
    for (buddy in xmppBuddyListWithVCardNumberMatch) {
        var fetchedDisplayName = buddy.displayName
        // For vCard matches, the vCard formatted name replaces the buddy's display name when
        // comparing against the filter.
        if (!TextUtils.isEmpty(buddy.vCard.formattedName)) {
            fetchedDisplayName = buddy.vCard.formattedName!!
        }

        if (TextUtils.isEmpty(displayName) || fetchedDisplayName == displayName) {
            return buddy
        }
    }
    return null
}

/**
 * True when the vCard softphone equals the number exactly, or when any phone entry, after
 * sanitizing, matches through matchNumbers.
 */
private fun matchVCardNumber(number: String, buddy: Buddy): Boolean {
    if (buddy is XmppBuddy) {
        val vCard = buddy.vCard
        if (vCard != null) {
            if (TextUtils.equals(vCard.softphone, number)) {
                return true
            }
            for (vCardNumber in vCard.phoneList) {
                if (matchNumbers(number, Validator.getSanitizedPhoneNumber(vCardNumber.component1()))) {
                    return true
                }
            }
        }
    }

    return false
}

// query with contact id to get contact data from android contact provider
private fun getContactById(context: Context, contactId: String): Contact? {
    // No permission check or external data here; the public getContactById and findLocalContact
    // add both.
    val selectionArgs = ArrayList<String>().apply { add(contactId) }
    context.contentResolver.query(
            ContactsContract.Data.CONTENT_URI,
            PROJECTION,
            "${ContactsContract.Data.CONTACT_ID} = ?",
            selectionArgs.toTypedArray(),
            null)
            .use {
                // Rows for one contact id all share CONTACT_ID, so getLocalContactFromCursor reads
                // every row of the cursor.
                if (it != null && it.moveToFirst()) {
                    return getLocalContactFromCursor(it)
                } else {
                    return null
                }
            }
}

/**
 * The buddy number arrives already sanitized; the search number is compared as-is first, then
 * again with its domain removed and sanitized.
 */
private fun matchNumbers(number: String, buddyNumber: String): Boolean {
    // direct match of phone number
    if (number == buddyNumber) {
        return true
    }
    return Validator.getSanitizedPhoneNumber(ImpsUtils.removeDomainFromAddress(number)) == buddyNumber
}
