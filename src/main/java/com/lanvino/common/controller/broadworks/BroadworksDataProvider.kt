/*
 * Shows the BroadWorks directory contacts held by BroadworksModule as a person list that can be
 * filtered. At construction it registers as an observer of the module, so each contact-list update
 * from the module triggers refilter(). Filtering checks the query against each contact's first and
 * last name with FilterQueryMatcher. startRemoteProcess runs the same filter straight over the
 * module's full list, replaces the displayed items and reports whether the result is empty.
 */
package com.lanvino.common.controller.broadworks

import com.lanvino.common.R
import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.uireusable.dataprovider.AbstractFilterableListDataProvider
import com.lanvino.common.uireusable.dataprovider.FilterQueryMatcher
import com.lanvino.common.uireusable.dataprovider.IContactActionDataProvider
import com.lanvino.common.uireusable.dataprovider.IExtraFilterableDataProviderListener
import com.lanvino.common.uireusable.datatypes.IPersonListItem
import com.lanvino.common.uireusable.datatypes.IRemotePerson

class BroadworksDataProvider(val broadworksModule: BroadworksModule) :
        AbstractFilterableListDataProvider<IPersonListItem>(),
        IContactActionDataProvider<IPersonListItem>,
        IBroadworksObserver,
        IRemotePerson {

    /**
     * Holds only the most recently attached V2 listener; detaching any listener sets it back to
     * null, whichever listener was passed.
     */
    private var mIBuddyDataProviderListenerListener: IExtraFilterableDataProviderListener? = null

    init {
        // Runs once per instance, so that onBWContactListUpdated is called whenever the module
        // refills its contact list.
        broadworksModule.attachWeakObserver(this)
    }

    override fun clearAllSearchData() {

    }

    override fun isDataLoading(): Boolean {
        return false
    }

    override fun getErrorDataString(): Int {
        return R.string.tNoResults
    }

    override fun canDeleteActiveItem(parentPosition: Int, childPosition: Int): Boolean {
        return true
    }

    override fun removeActiveItem(parentPosition: Int, childPosition: Int) {

    }

    override fun checkIMAvailableForContact(parentPosition: Int, childPosition: Int): Boolean {
        return true
    }

    override fun makeKeyForSendIm(parentPosition: Int, childPosition: Int): String {
        // Only childPosition is used to find the item, and parentPosition is ignored; when no item
        // is found the key is an empty string.
        return getItemAt(childPosition)?.uniqueIdentifier ?: ""
    }

    override fun provideFullDataSet(): MutableList<IPersonListItem> {
        // The cast returns the module's own backing list (fullData returns mAllData), not a copy,
        // so changes made to it reach the module.
        return broadworksModule.fullData as MutableList<IPersonListItem>
    }

    override fun provideFilteredDataSet(fullDataSet: MutableList<IPersonListItem>, query: String): MutableList<IPersonListItem> {
        val matcher = FilterQueryMatcher(query)
        val filteredData = ArrayList<IPersonListItem>()
        for (data in fullDataSet) {
            // Items keep the order of fullDataSet, so the module's sorted order carries over into
            // the filtered list.
            if (matcher.isMatch(data.firstName, data.lastName)) {
                filteredData.add(data)
            }
        }
        return filteredData.toMutableList()
    }

    override fun onBWContactListUpdated() {
        // reloadContactData calls this on the main thread.
        refilter()
    }

    override fun filterDataProvider(query: CharSequence) {
        filterData(query)
    }

    override fun filterDataProvider(buddyAvailability: BuddyAvailability) {

    }

    override fun attachWeakListenerV2(iExtraFilterableDataProviderListener: IExtraFilterableDataProviderListener) {
        // The base class registration and the stored reference are updated together, so both refer
        // to the same listener.
        attachWeakListener(iExtraFilterableDataProviderListener)
        mIBuddyDataProviderListenerListener = iExtraFilterableDataProviderListener
    }

    override fun detachWeakListenerV2(iExtraFilterableDataProviderListener: IExtraFilterableDataProviderListener) {
        detachWeakListener(iExtraFilterableDataProviderListener)
        mIBuddyDataProviderListenerListener = null
    }


    //IRemotePerson
    override fun startRemoteProcess(query: CharSequence) {
        // Filters synchronously on the calling thread against the module's current list, rather
        // than going through refilter().
        val filteredData = provideFilteredDataSet(broadworksModule.fullData as MutableList<IPersonListItem>, query.toString())
        mDisplayedData.clear()
        mDisplayedData.addAll(filteredData)
        // The flag is true when nothing matched; for example, a query that matches no first or
        // last name leaves mDisplayedData empty and passes true.
        fireOnDataLoaded(mDisplayedData.isEmpty())
    }

    override fun stopRemoteProcess() {
        broadworksModule.stopDirectorySearch()
    }

}
