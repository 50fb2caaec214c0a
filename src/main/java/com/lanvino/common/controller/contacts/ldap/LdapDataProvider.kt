/*
 * Feeds LDAP directory results from LdapModule into a filterable list of people. At construction
 * it registers itself as a weak observer of the module, and each directory update triggers a
 * refilter. A text filter goes through startRemoteProcess, which decides whether to start a new
 * directory search or to filter the data already held. Both data-set methods return the module's
 * current list, and most per-item contact actions do nothing.
 */
package com.lanvino.common.controller.contacts.ldap

import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.uireusable.dataprovider.AbstractFilterableListDataProvider
import com.lanvino.common.uireusable.dataprovider.IContactActionDataProvider
import com.lanvino.common.uireusable.dataprovider.IExtraFilterableDataProviderListener
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider
import com.lanvino.common.uireusable.datatypes.IPersonListItem
import com.lanvino.common.uireusable.datatypes.IRemotePerson
import com.lanvino.common.util.Log

class LdapDataProvider(ldapModule: LdapModule?, settings: Settings) :
    AbstractFilterableListDataProvider<IPersonListItem>(), IContactActionDataProvider<IPersonListItem>,
    ILdapModuleObserver, IRemotePerson {
    private val TAG: String = "LdapDataProvider"

    val ldapModule: LdapModule?
    val settings: Settings

    init {
        this.settings = settings
        this.ldapModule = ldapModule
        if (this.ldapModule != null) {
            // The observer is held weakly, so this provider gets onDirectoryListUpdated callbacks
            // only while something else keeps it alive.
            ldapModule!!.attachWeakObserver(this)
        }
    }

    override fun canDeleteActiveItem(parentPosition: Int, childPosition: Int): Boolean {
        return true
    }

    override fun checkIMAvailableForContact(
        parentPosition: Int,
        childPosition: Int
    ): Boolean {
        return false
    }

    override fun filterDataProvider(status: BuddyAvailability?) {
        // nothing to filter
    }

    override fun removeActiveItem(parentPosition: Int, childPosition: Int) {
        // Nothing to do
    }

    override fun getErrorDataString(): Int? {
        return getErrorDataStringOrThrow()
    }

    override fun onDirectoryListUpdated() {
        refilter()
    }

    override fun attachWeakListenerV2(listener: IExtraFilterableDataProviderListener) {
        // The listener must also implement DataProviderListener, or the cast throws
        // ClassCastException.
        attachWeakListener(listener as IFilterableDataProvider.DataProviderListener)
    }

    override fun detachWeakListenerV2(listener: IExtraFilterableDataProviderListener) {
        detachWeakListener(listener as IFilterableDataProvider.DataProviderListener)
    }

    override fun filterDataProvider(filter: CharSequence) {
        startRemoteProcess(filter)
    }

    override fun provideFullDataSet(): List<IPersonListItem>? {
        return if (ldapModule != null) ldapModule!!.ldapList else emptyList<IPersonListItem>()
    }

    override fun provideFilteredDataSet(
        unfitleredList: MutableList<IPersonListItem>,
        filter: String
    ): List<IPersonListItem> {
        // Gives back the same list as provideFullDataSet without using the filter argument.
        return if (ldapModule != null) ldapModule!!.ldapList else emptyList()
    }

    override fun isDataLoading(): Boolean
        = ldapModule!!.isDataLoading()
    override fun clearAllSearchData() {
        ldapModule?.clearAllCollections()
    }

    /**
     * Checks the module's filter settings first. If none is enabled, it clears the collections and
     * returns before connecting. When the filter list is null, this check is skipped.
     */
    override fun startRemoteProcess(query: CharSequence) {
        val filterList: ArrayList<ESetting>? = ldapModule?.ldapFilterList
        if (filterList != null) {
            val enabledFilters = ArrayList<ESetting>()
            for (filter in filterList) {
                if (settings.getBool(filter)) enabledFilters.add(filter)
            }
            if (enabledFilters.size == 0) {
                Log.i(
                    TAG,
                    "all filters are disabled, so not request for ldap data"
                )
                clearAllSearchData()
                return
            }
        }
        ldapModule?.connect()

        // request directory when query has changed or when data is missing
        val typed: String = query.toString()
        // A new search is sent when the text differs from the module's last query or nothing is
        // shown yet. For example, with "ann" already searched and results on screen, typing "ann"
        // again only filters locally. If ldapModule is null the comparison is never equal, so the
        // branch's calls do nothing.
        if (typed != ldapModule?.lastSearchedQuery() || mDisplayedData.isEmpty()) {
            if (query.length == 0)
            // Clients sends * in case of empty search.
                ldapModule?.setDirectorySearchString("*")
            else ldapModule?.setDirectorySearchString(query.toString())
        } else {
            // Since we have data locally, filter it
            filterData(query)
            // The local branch marks loading as finished, because no directory reply will arrive
            // to clear it.
            ldapModule!!.setDataLoading(false)
        }
    }

    override fun stopRemoteProcess() {
        ldapModule?.disconnect()
    }

    /**
     * Needs a non-null ldapModule and returns the module's error string resource id.
     */
    fun getErrorDataStringOrThrow(): Int {
        return ldapModule!!.getErrorDataString()
    }

    override fun makeKeyForSendIm(parentPosition: Int, childPosition: Int): String? {
        // Nothing to do
        return ""
    }
}
