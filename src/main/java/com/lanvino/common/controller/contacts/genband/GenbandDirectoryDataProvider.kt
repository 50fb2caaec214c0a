/*
 * Shows Genband directory search results from GenbandContactModule as a filterable list for the
 * UI. The provider registers with the module when it is built. startRemoteProcess hands the query
 * to the module, and the module's onDirectoryContactListUpdated callback triggers refilter, which
 * pulls the list again. Filtering happens in the module, so the local filter methods and the
 * friend-list callbacks do nothing.
 */
package com.lanvino.common.controller.contacts.genband

import com.lanvino.common.R
import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.uireusable.dataprovider.AbstractFilterableListDataProvider
import com.lanvino.common.uireusable.dataprovider.IContactActionDataProvider
import com.lanvino.common.uireusable.dataprovider.IExtraFilterableDataProviderListener
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider
import com.lanvino.common.uireusable.datatypes.IPersonListItem
import com.lanvino.common.uireusable.datatypes.IRemotePerson

class GenbandDirectoryDataProvider(val genbandContactModule: GenbandContactModule) : AbstractFilterableListDataProvider<IPersonListItem>(), IContactActionDataProvider<IPersonListItem>, IGenbandContactModuleObserver, IRemotePerson {

    init {
        // Registering once at construction lets directory updates reach this provider for its
        // whole life.
        genbandContactModule.attachWeakObserver(this)
    }

    override fun provideFullDataSet(): List<IPersonListItem> {
        // If the module returns null, the !! throws.
        return genbandContactModule.getGenbandDirectoryList()!!
    }

    override fun provideFilteredDataSet(fullDataSet: List<IPersonListItem>, query: String): List<IPersonListItem> {
        // The query is ignored because the module's list already reflects the search string given
        // through startRemoteProcess.
        return genbandContactModule.getGenbandDirectoryList()!!
    }

    override fun getErrorDataString(): Int {
        return R.string.tNoResults
    }

    override fun attachWeakListenerV2(listener: IExtraFilterableDataProviderListener) {
        // If the listener does not also implement DataProviderListener, the cast throws
        // ClassCastException.
        attachWeakListener(listener as IFilterableDataProvider.DataProviderListener)
    }

    override fun detachWeakListenerV2(listener: IExtraFilterableDataProviderListener) {
        detachWeakListener(listener as IFilterableDataProvider.DataProviderListener)
    }

    /**
     * Searching goes through startRemoteProcess instead.
     */
    override fun filterDataProvider(query: CharSequence) {}

    override fun filterDataProvider(subFilter: BuddyAvailability) {}

    override fun removeActiveItem(parentPos: Int, childPos: Int) {

    }

    override fun canDeleteActiveItem(parentPos: Int, childPos: Int): Boolean {
        return true
    }

    override fun checkIMAvailableForContact(parentPos: Int, childPos: Int): Boolean {
        return false
    }

    override fun makeKeyForSendIm(parentPos: Int, childPos: Int): String {
        return ""
    }

    override fun onFriendListUpdated() {}
    override fun onFriendPresenceChanged(genbandFriendDataObject: GenbandFriendDataObject ) {}

    override fun isDataLoading(): Boolean {
        // The loading state comes straight from the module.
        return genbandContactModule.isDirectoryDataLoading
    }

    ////////////////////////////////
    ///// Directories override-only
    ////////////////////////////////

    override fun onDirectoryContactListUpdated() { refilter() }

    /**
     * Stopping a search and clearing the search data have the same effect: the module's directory
     * collection is emptied.
     */
    override fun clearAllSearchData() {
        genbandContactModule.clearDirectoryCollection()
    }

    override fun startRemoteProcess(query: CharSequence) {
        genbandContactModule.setDirectorySearchString(query.toString())
    }

    override fun stopRemoteProcess() {
        genbandContactModule.clearDirectoryCollection()
    }
}
