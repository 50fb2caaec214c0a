/*
 * Runs an LDAP contacts tab. onCreate builds an LdapDataProvider from the graph's LDAP module and
 * settings, then attaches a listener that turns each finished load into LIST_UPDATED followed by
 * SETUP_VISIBILITY events. The view reads loading, empty and error state through the presenter and
 * starts or stops remote searches on the same provider. A click descriptor the view stores is
 * later packed into a Bundle for the details-screen event. dataProvider is lateinit, so any member
 * that reads it needs onCreate to have run first.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import android.os.Bundle
import com.lanvino.common.controller.contacts.ldap.LdapDataProvider
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.adapters.RemoteTabAdapter
import com.lanvino.common.uireusable.dataprovider.IExtraFilterableDataProviderListener
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider
import com.lanvino.common.uireusable.datatypes.IRemotePerson
import com.lanvino.common.util.GlobalConstants
import com.lanvino.voip.R

class LdapTabPresenter : AbstractPresenter() {

    lateinit var dataProvider: LdapDataProvider
    /**
     * Starts with a null item, so getActiveItemData gives a null CONTACT_ID until
     * storeClickDesciptor has been called.
     */
    private var activClickDescriptor = RemoteTabAdapter.ClickDescriptor(null, null)

    /**
     * Held in a field so the presenter keeps a strong reference to the same object it passes to
     * attachWeakListenerV2.
     */
    private val iExtendedFilterableDataProviderListener: IExtraFilterableDataProviderListener

    init {
        iExtendedFilterableDataProviderListener = object : IExtraFilterableDataProviderListener {
            override fun onDataLoaded(isEmpty: Boolean) {
                // The list event is fired before the visibility event, so the view sets visibility
                // after the list is refreshed.
                firePresenterEvent(Events.LIST_UPDATED)
                firePresenterEvent(Events.SETUP_VISIBILITY)
            }

            override fun onDataLoading() {

            }

            override fun updatedItem(position: Int?) {

            }

            override fun removedItem(position: Int?) {

            }

            override fun addedItem() {
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        createDataProvider()
        dataProvider.attachWeakListenerV2(iExtendedFilterableDataProviderListener)
    }

    fun createDataProvider() {
        dataProvider = LdapDataProvider(BriaGraph.ldapModule, BriaGraph.settings)
    }

    /**
     * The bundle always carries the LDAP filter type, plus the stored item's unique identifier
     * when an item is set.
     */
    fun getActiveItemData(): Bundle {
        val bundle = Bundle()
        bundle.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.LDAP)
        val item = activClickDescriptor.item
        bundle.putString("CONTACT_ID", item?.getUniqueIdentifier())
        return bundle
    }

    fun showDetailsScreen() {
        firePresenterEvent(Events.SHOW_DETAILS_SCREEN, getActiveItemData())
    }

    val isDataProviderLoading: Boolean
        get() = (dataProvider as IFilterableDataProvider<*>).isDataLoading

    val isDataProviderEmpty: Boolean
        get() = dataProvider.itemsCount == 0

    fun getLoadingString(): String {
        return getResources().getString(R.string.tContactsLoading)
    }

    fun getErrorDataString(): String {
        return getResources().getString(dataProvider.getErrorDataStringOrThrow())
    }

    fun startRemoteProcess(query: CharSequence) {
        (dataProvider as IRemotePerson).startRemoteProcess(query)
    }

    fun stopRemoteProcess() {
        (dataProvider as IRemotePerson).stopRemoteProcess()
    }

    fun clearAllSearchData() {
        (dataProvider as IRemotePerson).clearAllSearchData()
    }

    fun storeClickDesciptor(desc: RemoteTabAdapter.ClickDescriptor) {
        activClickDescriptor = desc
    }

    enum class Events : IPresenterEventTypeEnum {
        LIST_UPDATED, SHOW_TOAST, SETUP_VISIBILITY, SHOW_DETAILS_SCREEN
    }
}
