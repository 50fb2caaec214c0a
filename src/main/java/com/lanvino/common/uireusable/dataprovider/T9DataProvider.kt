/*
 * Builds smart-dial search results for a dial query from three sources: a contacts
 * content-provider cursor, softphone addresses from ContactsDB, and XMPP buddies that have phone
 * numbers. The cursor loads on first use and reloads on io threads when the contacts API
 * observable emits. The sorted buddy list is rebuilt on buddy observer callbacks, and both caches
 * are guarded by the instance lock. Each query creates a fresh SmartDialNameMatcher, whose
 * match-position map collects highlight ranges keyed by contact id or "id_number". clean() stops
 * both sources and closes the cursor, and no reload happens after that.
 */
package com.lanvino.common.uireusable.dataprovider

import com.lanvino.common.controller.contacts.buddy.SipBuddies
import com.lanvino.common.controller.contacts.buddy.VCardPhoneNumber
import com.lanvino.common.controller.presence.EPresenceStatus
import android.content.ContentResolver
import android.database.Cursor
import android.text.TextUtils
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddyComparator
import com.lanvino.common.controller.contacts.buddy.XmppBuddyNameFormatter
import com.lanvino.common.controller.contacts.local.data.ContactsDB
import com.lanvino.common.controller.contacts.local.provider.ContactQueries.T9Query
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.kotlin.ListUtils
import com.lanvino.common.util.t9.SmartDialMatchPosition
import com.lanvino.common.util.t9.SmartDialNameMatcher
import com.lanvino.common.util.t9.T9ListItem
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.Collections
import java.util.concurrent.TimeUnit

/**
 * Returns the presence status of the SIP buddy linked to the contact id, or null when no buddy is
 * linked.
 */
internal fun getPresenceForContact(sipBuddies: SipBuddies, contactId: String): EPresenceStatus? {
    val buddyOpt = sipBuddies.getSipBuddyByContactId(contactId)
    if (buddyOpt.hasValue) {
        return buddyOpt.value.presence.status
    }
    return null
}

/**
 * Stores a vCard type as its ordinal minus 1000, so ordinal 0 becomes -1000; decodeVCardNumberType
 * adds the offset back.
 */
internal fun encodeVCardNumberType(phoneType: VCardPhoneNumber.Type) : Int {
    return phoneType.ordinal - 1000
}

/**
 * Turns null cursor strings into an empty string, so the values handed to T9ListItem and the
 * matcher are non-null.
 */
internal fun nonNullString(string: String?): String {
    return if (string == null) "" else string
}

class T9DataProvider(
    private val mContactsDB: ContactsDB,
    private val contentResolver: ContentResolver,
    private val sipBuddies: SipBuddies
) : AbstractFilterableListDataProvider<T9ListItem>() {

    /**
     * Replaced on every provideFilteredDataSet call and dropped in clean(). Its match-position map
     * holds name ranges under the bare id and number or softphone ranges under "id_number".
     */
    var smartDialNameMatcher: SmartDialNameMatcher? = null
        private set

    /**
     * Read, replaced and closed only under the instance lock; null until first use and again after
     * clean().
     */
    private var mContactsCursor: Cursor? = null
    /**
     * Only buddies with a display name and at least one phone, sorted with XmppBuddyComparator.
     */
    private var mXmppBuddiesWithNumbers: List<XmppBuddy>? = null
    private val TAG = "T9DataProvider"
    /**
     * Checked only between cursor rows, between buddies and before each leftover softphone. A
     * single row or buddy that yields several entries can therefore push the count past 40.
     */
    private val RESULT_LIMIT = 40
    private var mContactIds: Set<String> = HashSet() // Data which are not refreshed during constraint change
    /**
     * Set by clean() under the lock, so no later reload reopens a query.
     */
    private var mCleaned = false

    /**
     * Rebuilds the cached buddy list on removal or list update. Presence changes are ignored
     * because each entry reads presence from its buddy when it is built.
     */
    private val mIBuddyCtrlObserver: XmppBuddies.IObserver = object : XmppBuddies.IObserver {

        override fun onBuddyRemoved(buddy: XmppBuddy) {
            updateXmppBuddiesWithNumbers()
        }

        override fun onBuddyListUpdated() {
            updateXmppBuddiesWithNumbers()
        }

        override fun onBuddyPresenceChanged(buddy: XmppBuddy) {

        }
    }

    /**
     * throttleLast keeps the last change event in each one-second window and drops the earlier
     * ones. A burst of changes therefore causes a single cursor reload.
     */
    private val mContactsObserverDisposable: Disposable = BriaGraph.contactsApi.observable
        .subscribeOn(Schedulers.io())
        .throttleLast(1, TimeUnit.SECONDS, Schedulers.io())
        .observeOn(Schedulers.io())
        .subscribe({ updateContactsCursor() },
            { throwable ->
                Log.d(TAG, "Error: ${throwable.message}")
            })

    /**
     * Detached again in clean().
     */
    init {
        BriaGraph.xmppBuddies.getObservable().attachWeakObserver(mIBuddyCtrlObserver)
    }


    /**
     * Called from the throttled contacts subscription and from getContactsCursor. It closes the
     * old cursor before querying again and recomputes mContactIds from the new one. Once clean()
     * has run, it returns early and the cursor stays null.
     */
    @Synchronized
    private fun updateContactsCursor() {
        if (mCleaned) return
        closeContactsCursor()
        mContactsCursor = contentResolver.query(
            T9Query.URI,
            T9Query.PROJECTION,
            T9Query.SELECTION,
            T9Query.SELECTION_ARGS,
            T9Query.SORT_ORDER
        )
        mContactIds = extractIds(mContactsCursor)
    }

    @Synchronized
    private fun closeContactsCursor() {
        if (mContactsCursor != null) {
            mContactsCursor!!.close()
            mContactsCursor = null
        }
    }

    @Synchronized
    private fun getContactsCursor(): Cursor? {
        if (mContactsCursor == null) {
            updateContactsCursor()
        }
        return mContactsCursor
    }

    @Synchronized
    private fun getXmppBuddiesWithNumbers(): List<XmppBuddy>? {
        if (mXmppBuddiesWithNumbers == null) {
            updateXmppBuddiesWithNumbers()
        }
        return mXmppBuddiesWithNumbers
    }

    @Synchronized
    private fun updateXmppBuddiesWithNumbers() {
        val allBuddies = BriaGraph.xmppBuddies.allBuddies
        val buddies = ArrayList<XmppBuddy>()

        for (it in allBuddies) {
            if (!TextUtils.isEmpty(it.displayName) && (!it.vCard.phoneList.isEmpty())) {
                buddies.add(it)
            }
        }

        buddies.trimToSize()

        val buddyNameFormatter: XmppBuddyNameFormatter = BriaGraph.xmppBuddyNameFormatter.blockingFirst()

         Collections.sort(buddies, XmppBuddyComparator(buddyNameFormatter))

        mXmppBuddiesWithNumbers = buddies
    }

    /**
     * Stays empty because provideFilteredDataSet ignores fullDataSet and builds every entry
     * itself.
     */
    override fun provideFullDataSet(): List<T9ListItem> = ArrayList<T9ListItem>()

    // Results are collected from three sources:
    //  - contacts cursor
    //  - softphone matches from the contacts DB not listed yet
    //  - Xmpp contacts
    @Synchronized
    override fun provideFilteredDataSet(fullDataSet: List<T9ListItem>, query: String): List<T9ListItem> {

        // Build a set of contact ids from CCP db.
        smartDialNameMatcher = SmartDialNameMatcher(query)
        // Contact id mapped to the softphone addresses that ContactsDB matches against the query.
        val contactsFullMatchByNumber = mContactsDB.getIdSoftphonePairForQuery(query);
        // Tracks whether each contact's softphones are already listed. False entries come only
        // from the query match above, and true is set once a name or softphone branch lists them.
        // This makes each contact's softphones appear once, even when the cursor has several rows
        // for that contact.
        val contactsMatchedByNumberExhausted = HashMap<String, Boolean>()
        for (contact in contactsFullMatchByNumber.entries) {
            contactsMatchedByNumberExhausted[contact.key] = false
        }

        // Iterator over xmpp buddies with phone numbers.
        val xmppBuddies = getXmppBuddiesWithNumbers()!!.iterator()

        var resultCount = 0

        val outData: MutableList<T9ListItem>

        outData = ArrayList<T9ListItem>()

        // An exception in the cursor pass is reported through CrashInDebug and keeps the entries
        // gathered so far. The buddy and leftover softphone stages still run.
        try {

            // Iterate through contacts cursor.
            if (this.getContactsCursor() != null && getContactsCursor()!!.moveToFirst()) {

                // Softphones for the ids captured when the cursor was loaded; listed next to a
                // name-matched contact.
                val contactsFullMatchByDisplayName = mContactsDB.getIdSoftphonePairForIds(mContactIds)

                do {

                    val id = nonNullString(getContactsCursor()!!.getString(T9Query.CONTACT_ID))
                    val contactFullMatchByNumber: List<String>? = contactsFullMatchByNumber[id]
                    val displayName = nonNullString(getContactsCursor()!!.getString(T9Query.DISPLAY_NAME))
                    val phoneNumber = nonNullString(getContactsCursor()!!.getString(T9Query.PHONE_NUMBER))
                    val photoUri = nonNullString(getContactsCursor()!!.getString(T9Query.PHOTO_URI))

                    val phoneNumberType: Int
                    val phoneMimeType = nonNullString(getContactsCursor()!!.getString(T9Query.MIMETYPE))

                    // REMINDER: See if this "sip address" check is still necessary
                    phoneNumberType = when ("vnd.android.cursor.item/sip_address") {
                        // Rows with the SIP address MIME type get SIP_ADDRESS_TYPE instead of the
                        // cursor's phone type column.
                        phoneMimeType -> {
                            Consts.SIP_ADDRESS_TYPE
                        }
                        else -> {
                            getContactsCursor()!!.getInt(T9Query.PHONE_NUMBER_TYPE)
                        }
                    }

                    // Both tests run for every row. The name test leaves its ranges in
                    // matchPositions, which the name branch stores next.
                    val isNameMatch: Boolean = smartDialNameMatcher!!.matchesName(displayName)

                    val numberMatchPosition: SmartDialMatchPosition? = smartDialNameMatcher!!.matchesNumber(phoneNumber)

                    // Name match
                    if (isNameMatch) {
                        val matchType = T9Query.MATCH_TYPE_BY_NAME
                        smartDialNameMatcher!!.getSmartDialMatchPositions().put(id, smartDialNameMatcher!!.matchPositions)
                        val presenceCache = getPresenceForContact(sipBuddies, id)
                        outData.add(T9ListItem(id, matchType, displayName, phoneNumber, phoneNumberType, photoUri, null,presenceCache))
                        resultCount++

                        val softphoneDisplayNameSimilarityResult = contactsFullMatchByDisplayName[id]

                        // The != true test also passes for ids missing from the map. Setting them
                        // to true stops the leftover stage from listing them again.
                        if (softphoneDisplayNameSimilarityResult != null && contactsMatchedByNumberExhausted[id] != true) {
                            val softphones = softphoneDisplayNameSimilarityResult

                            contactsMatchedByNumberExhausted[id] = true

                            for (softphone in softphones) {
                                val presenceCache = getPresenceForContact(sipBuddies, id)
                                outData.add(T9ListItem(id, matchType, displayName, softphone, Consts.SOFTPHONE_TYPE, photoUri, null,presenceCache))
                                resultCount++
                            }
                        }
                    }

                    // Full softphone match
                    if (contactFullMatchByNumber != null && (contactsMatchedByNumberExhausted[id] != true)) {
                        val softphones = contactFullMatchByNumber
                        val matchType = T9Query.MATCH_TYPE_BY_SOFTPHONE
                        contactsMatchedByNumberExhausted[id] = true

                        for (softphone in softphones) {
                            val presenceCache = getPresenceForContact(sipBuddies, id)
                            outData.add(T9ListItem(id, matchType, displayName, softphone, Consts.SOFTPHONE_TYPE, photoUri, null,presenceCache))
                            resultCount++
                            smartDialNameMatcher!!.getSmartDialMatchPositions().put("${id}_$softphone", listOf(SmartDialMatchPosition(0, query.length)))
                        }
                    }

                    // Number match
                    if (numberMatchPosition != null && !isNameMatch) {
                        val matchType = T9Query.MATCH_TYPE_BY_NUMBER
                        val presenceCache = getPresenceForContact(sipBuddies, id)
                        outData.add(T9ListItem(id, matchType, displayName, phoneNumber, phoneNumberType, photoUri, null,presenceCache))
                        resultCount++
                        smartDialNameMatcher!!.getSmartDialMatchPositions().put("${id}_$phoneNumber", listOf(numberMatchPosition))
                    }

                    // Consume one buddy from the possible xmppBuddies sources list.
                    if (xmppBuddies.hasNext())
                        // Interleaves one buddy after each cursor row, whether or not that row
                        // matched.
                        resultCount = processXmppBuddy(outData, xmppBuddies.next(), resultCount)

                } while (getContactsCursor()!!.moveToNext() && resultCount < RESULT_LIMIT)
            }
        } catch (e: Exception) {
            CrashInDebug.with(TAG, e)
        }

        // If pending xmppBuddies sources to be processed, add them to response
        while (resultCount < RESULT_LIMIT && xmppBuddies.hasNext()) {
            resultCount = processXmppBuddy(outData, xmppBuddies.next(), resultCount)
        }

        // If there still room for results, add the softphone matches not listed yet
        for (item in contactsMatchedByNumberExhausted.entries) {
            val id = item.key
            val itemFullyMatched = item.value

            if (resultCount >= RESULT_LIMIT) {
                break
            }

            if (itemFullyMatched == false) {
                try {
                    // use closes the row cursor even on exceptions; a failure for one id is
                    // reported and the loop continues with the next.
                    ContactDataProvider.getContactRow(id, contentResolver).use { cursor ->
                        if (cursor != null && cursor.moveToFirst()) {
                            val displayName = cursor.getString(0)
                            // Every softphone of the leftover contact is listed, as in the cursor
                            // pass, one at a time so the stage stops at RESULT_LIMIT.
                            val photoUri = cursor.getString(1)
                            val matchType = T9Query.MATCH_TYPE_BY_SOFTPHONE

                            val presenceCache = getPresenceForContact(sipBuddies, id)

                            // Every false entry was created from this map's keys, so the lookup
                            // finds a list.
                            for (softphone in contactsFullMatchByNumber[id]!!) {
                                if (resultCount >= RESULT_LIMIT) break
                                outData.add(T9ListItem(id, matchType, displayName, softphone, Consts.SOFTPHONE_TYPE, photoUri, null,presenceCache))

                                resultCount++
                                smartDialNameMatcher!!.getSmartDialMatchPositions().put("${id}_$softphone", listOf(SmartDialMatchPosition(0, query.length)))
                            }

                        }
                    }
                } catch (e: java.lang.Exception) {
                    CrashInDebug.with(TAG, e)
                }
            }
        }

        return outData
    }

    override fun filterData(constraint: CharSequence) {
        var validConstraint : CharSequence = constraint

        if (!TextUtils.isEmpty(constraint)){
             validConstraint = sanitizeQuery(constraint.toString())
        }

        super.filterData(validConstraint)
    }

    /**
     * Reads ids from the cursor's current position onward; a fresh query starts before the first
     * row, so every id is read. The position is restored afterwards. A null or empty cursor gives
     * an empty set.
     */
    private fun extractIds(cursor: Cursor?): Set<String> {
        if (cursor != null && cursor.count > 0) {
            val ids = HashSet<String>(cursor.count)

            val position = cursor.position

            try {
                if (cursor.moveToNext()) {
                    do {
                        val id = cursor.getString(T9Query.CONTACT_ID)
                        ids.add(id)
                    } while (cursor.moveToNext())
                }

                // return cursor to original position
                cursor.moveToPosition(position)
            } catch (e: Exception) {
                CrashInDebug.with(TAG, e)
            }
            return ids

        }
        else {
            return HashSet()
        }
    }

    /**
     * Phone-type values for softphone entries and SIP address rows, which have no cursor phone
     * type.
     */
    object Consts {
        const val SOFTPHONE_TYPE = -1
        const val SIP_ADDRESS_TYPE = -2
    }

    /**
     * Drops the subscription and observer first. It then sets mCleaned and closes the cursor under
     * the lock that updateContactsCursor holds, so a running reload finishes first and any later
     * one returns early.
     */
    override fun clean() {
        super.clean()

        mContactsObserverDisposable.dispose()
        BriaGraph.xmppBuddies.getObservable().detachObserver(mIBuddyCtrlObserver)

        synchronized(this) {
            mCleaned = true
            closeContactsCursor()
        }

        smartDialNameMatcher?.let {
            it.getSmartDialMatchPositions().clear()
            smartDialNameMatcher = null
        }
    }

    /**
     * Whitespace is stripped only when the rest is all digits: "555 12 34" becomes "5551234",
     * while "ann lee" and "12 ab" are returned unchanged.
     */
    private fun sanitizeQuery(query: String): String {
        val validQuery = query.replace("\\s".toRegex(), "")

        return if (validQuery.isNotEmpty() && TextUtils.isDigitsOnly(validQuery)) {
            validQuery
        } else {
            query
        }
    }

    /**
     * Adds entries for one buddy and returns the new count; a null buddy adds nothing. On a name
     * match every phone is listed. Otherwise each number is tested separately and then the vCard
     * softphone, with no limit check inside.
     */
    private fun processXmppBuddy(result: MutableList<T9ListItem>, xmppBuddy: XmppBuddy?, processedCount: Int): Int {
        var resultCount = processedCount

        xmppBuddy?.let {
            val id = it.uniqueIdentifier
            val displayName = it.displayName
            val phoneList = it.vCard.phoneList

            if (smartDialNameMatcher!!.matchesName(displayName)) {

                for (phoneNumber in phoneList) {
                    // Phones without a type are encoded as Cell.
                    val first: VCardPhoneNumber.Type = ListUtils.firstOrNull(phoneNumber.phoneTypes) ?: VCardPhoneNumber.Type.Cell
                    val matchType = T9Query.MATCH_TYPE_BY_NAME
                    val i: Int = encodeVCardNumberType(first)
                    val avatarIcon = it.avatarIcon
                    val presence = it.getPresence()
                    result.add(T9ListItem(id, matchType, displayName, phoneNumber.number, i, "", avatarIcon, presence.getStatus()))
                    resultCount++
                    smartDialNameMatcher!!.getSmartDialMatchPositions().put(id, smartDialNameMatcher!!.matchPositions)
                }
            } else {
                // number match
                for (phoneNumber in phoneList) {
                    val matchPosition: SmartDialMatchPosition? = smartDialNameMatcher!!.matchesNumber(phoneNumber.number)

                    if (matchPosition != null) {
                        val first: VCardPhoneNumber.Type = ListUtils.firstOrNull(phoneNumber.phoneTypes) ?: VCardPhoneNumber.Type.Cell
                        val matchType = T9Query.MATCH_TYPE_BY_NUMBER
                        val i: Int = encodeVCardNumberType(first)
                        val avatarIcon = it.avatarIcon
                        val presence = it.getPresence()
                        result.add(T9ListItem(id, matchType, displayName, phoneNumber.number, i, "", avatarIcon, presence.getStatus()))
                        resultCount++
                        smartDialNameMatcher!!.getSmartDialMatchPositions().put("${id}_${phoneNumber.number}", listOf(matchPosition))
                    }
                }

                // softphone match
                val softphoneMatch: SmartDialMatchPosition? = smartDialNameMatcher!!.matchesSoftphone(it.vCard.softphone)

                if (softphoneMatch != null) {
                    val matchType = T9Query.MATCH_TYPE_BY_SOFTPHONE
                    val avatarIcon = it.avatarIcon
                    val presence = it.getPresence()
                    result.add(T9ListItem(id, matchType, displayName, it.vCard.softphone, Consts.SOFTPHONE_TYPE, "", avatarIcon, presence.getStatus()))
                    resultCount++
                    smartDialNameMatcher!!.getSmartDialMatchPositions().put("${id}_${it.vCard.softphone}", listOf(softphoneMatch))
                }
            }
        }

        return resultCount
    }
}
