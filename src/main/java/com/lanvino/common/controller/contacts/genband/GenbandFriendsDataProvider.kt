/*
 * Supplies the friends list for a filterable list view: the full set comes from the contact
 * module, narrowed by the current buddy availability, and a text query then filters it by first
 * and last name. While it builds the full set, it records each new first letter and the index
 * where that letter first appears, and the list's fast-scroll index reads these back. The provider
 * registers as a weak observer of the module when constructed. List changes from the module
 * trigger a refilter, and presence changes trigger a single-item update. Deletion and the IM send
 * key work on items by their position in the displayed data.
 */
package com.lanvino.common.controller.contacts.genband

import com.lanvino.common.R
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.controller.contacts.buddy.Buddies
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uireusable.dataprovider.AbstractFilterableListDataProvider
import com.lanvino.common.uireusable.dataprovider.FilterQueryMatcher
import com.lanvino.common.uireusable.dataprovider.IContactActionDataProvider
import com.lanvino.common.uireusable.dataprovider.IExtraFilterableDataProviderListener
import com.lanvino.common.uireusable.datatypes.IPersonListItem
import com.lanvino.common.util.genband.FriendUtils

class GenbandFriendsDataProvider(val genbandContactModule: GenbandContactModule, val buddies: Buddies) : AbstractFilterableListDataProvider<IPersonListItem>(), IGenbandContactModuleObserver, IContactActionDataProvider<IPersonListItem>{
    /**
     * Set only when a listener attaches through attachWeakListenerV2, and presence updates are
     * reported through it; detaching any listener clears it.
     */
    private var mIFriendsDataProviderListenerListener: IExtraFilterableDataProviderListener? = null
    /**
     * Read by provideFullDataSet and changed through filterDataProvider(BuddyAvailability).
     */
    var buddyFilterType = BuddyAvailability.All

    private val alphabetStrings = ArrayList<String>()
    /**
     * For each letter in alphabetStrings, in the same order, the index in the full data set of the
     * first item with that letter.
     */
    private val alphabetPositions: ArrayList<Int> = ArrayList(20)
    /**
     * Running item index while the indexer is built; it is reset together with both lists.
     */
    private var counterSelectionsPosition = 0

    init {
        genbandContactModule.attachWeakObserver(this)
    }

    override fun removeActiveItem(parentPosition: Int, childPosition: Int) {
        // Only childPosition is used to index the displayed data, and items that are not Genband
        // friends are ignored.
        val friend = mDisplayedData[childPosition] as? GenbandFriendDataObject ?: return

        // SIP friends live in the buddy list and are removed there by key; other types are address
        // book entries deleted through the module.
        if (friend.type == GenbandFriendDataObject.ContactType.eSip) {
            val buddyByNewKey = buddies.getBuddyByNewKey(friend.getUniqueIdentifier())
            if (buddyByNewKey != null) {
                buddies.removeBuddy(buddyByNewKey)
            }
        } else {
            genbandContactModule.deleteAddrBookEntry(friend)
        }
    }

    override fun getErrorDataString(): Int = R.string.tFriendsEmpty

    override fun attachWeakListenerV2(iExtraFilterableDataProviderListener: IExtraFilterableDataProviderListener) {
        super.attachWeakListener(iExtraFilterableDataProviderListener)
        mIFriendsDataProviderListenerListener = iExtraFilterableDataProviderListener
    }

    override fun detachWeakListenerV2(iExtraFilterableDataProviderListener: IExtraFilterableDataProviderListener) {
        super.detachWeakListener(iExtraFilterableDataProviderListener)
        mIFriendsDataProviderListenerListener = null
    }

    override fun provideFullDataSet(): List<IPersonListItem> {
        clearIndexerContent()
        // A null friend list yields an empty set and leaves the indexer cleared.
        return genbandContactModule.getFriendList(buddyFilterType)?.also { it.forEach {
            calculateAlphabetIndexer(it)
        }} ?: ArrayList()
    }

    /**
     * A letter is recorded only on its first appearance, so a letter that reappears later keeps
     * its first index; for example, Anna, Alex, Bob give letters A, B and positions 0, 2.
     */
    private fun calculateAlphabetIndexer(x: IPersonListItem?) {
        val firstLetter = x?.displayName?.firstOrNull()?.uppercaseChar().toString()
        if (!alphabetStrings.contains(firstLetter)) {
            alphabetStrings.add(firstLetter)
            alphabetPositions.add(counterSelectionsPosition)
        }
        counterSelectionsPosition++
    }

    override fun provideFilteredDataSet(fullDataSet: List<IPersonListItem>, query: String): List<IPersonListItem> {
        val matcher = FilterQueryMatcher(query)
        val list = fullDataSet.filter { matcher.isMatch(it.firstName, it.lastName) }
        return list.toList()
    }

    override fun filterDataProvider(query: CharSequence?) {
        filterData(query!!)
    }

    override fun filterDataProvider(subFilter: BuddyAvailability?) {
        // Must be set before refilter(), because provideFullDataSet reads it.
        buddyFilterType = subFilter!!
        refilter()
    }

    /**
     * Returns an empty string when the item is not a Genband friend or has no key.
     */
    override fun makeKeyForSendIm(parentInt: Int, childPosition: Int): String =
            FriendUtils.getFriendKey(mDisplayedData[childPosition] as? GenbandFriendDataObject) ?: ""

    override fun canDeleteActiveItem(parentPosition: Int, childPosition: Int): Boolean = true

    /**
     * The result depends only on the SIP account, not on the chosen item: the account must exist,
     * be registered and have IM presence enabled.
     */
    override fun checkIMAvailableForContact(parentPosition: Int, childPosition: Int): Boolean {
        val account = BriaGraph.accounts.getAccount(AccountsFilter.SIP)
        return account != null && account.state == ERegistrationState.Registered && account.getBool(EAccountSetting.IsIMPresence)
    }

    override fun onDirectoryContactListUpdated() {}

    override fun onFriendListUpdated() {
        refilter()
    }

    override fun onFriendPresenceChanged(genbandFriendDataObject: GenbandFriendDataObject?) {
        // Finds the displayed item by unique identifier and reports its displayed index to the V2
        // listener; with no match or no such listener, nothing happens.
        val itemToUpdate = mDisplayedData.find { it.getUniqueIdentifier() == (genbandFriendDataObject?.getUniqueIdentifier() ?: false) }
        itemToUpdate?.let { mIFriendsDataProviderListenerListener?.updatedItem(mDisplayedData.indexOf(it)) }
    }

    /**
     * Returns the internal list itself, which the next provideFullDataSet clears and refills.
     */
    override fun getAlphabetPositions(): ArrayList<Int> = alphabetPositions

    override fun getAlphabetStrings() = alphabetStrings.toTypedArray()

    private fun clearIndexerContent() {
        alphabetStrings.clear()
        alphabetPositions.clear()
        counterSelectionsPosition = 0
    }
}
