/*
 * Presenter for the Broadworks contacts tab. onCreate builds the data provider and attaches a
 * listener whose load-finished callback fires LIST_UPDATED and then SETUP_VISIBILITY; the other
 * callbacks are ignored. The screen stores the clicked item's descriptor, and showDetailsScreen
 * then sends a bundle with the contact type and that item's id. Remote search calls are forwarded
 * by casting the provider to IRemotePerson. The provider also supplies the empty, loading and
 * error state shown in the empty view.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import android.os.Bundle

import com.lanvino.common.controller.broadworks.BroadworksDataProvider
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.adapters.RemoteTabAdapter
import com.lanvino.common.uireusable.dataprovider.IExtraFilterableDataProviderListener
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider
import com.lanvino.common.uireusable.datatypes.IPersonListItem
import com.lanvino.common.uireusable.datatypes.IRemotePerson
import com.lanvino.common.util.GlobalConstants
import com.lanvino.voip.R

class BroadworksTabPresenter : AbstractPresenter() {
    /**
     * Kept in a field so the presenter holds a strong reference to the listener for its own
     * lifetime.
     */
    private val iExtendedFilterableDataProviderListener = object : IExtraFilterableDataProviderListener {
        override fun updatedItem(position: Int) {
        }

        override fun addedItem() {
        }

        override fun onDataLoading() {}

        override fun onDataLoaded(isEmpty: Boolean) {
            // isEmpty is ignored; the list refresh fires before the visibility setup.
            firePresenterEvent(Events.LIST_UPDATED)
            firePresenterEvent(Events.SETUP_VISIBILITY)
        }

        override fun removedItem(position: Int) {
        }
    }

    fun createDataProvider() {
        dataProvider = BroadworksDataProvider(BriaGraph.broadWorksModule)
    }

    override fun onCreate() {
        super.onCreate()
        createDataProvider()
        // dataProvider is lateinit, so any member that reads it before onCreate throws
        // UninitializedPropertyAccessException.
        dataProvider.attachWeakListenerV2(iExtendedFilterableDataProviderListener)
    }

    //---------------------------
    // Item Click
    private var activClickDescriptor: RemoteTabAdapter.ClickDescriptor = RemoteTabAdapter.ClickDescriptor(null, null)

    /**
     * Until a descriptor is stored, the item is null and CONTACT_ID is put as null.
     */
    fun getActiveItemData(): Bundle {
        val args: Bundle = Bundle()
        args.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.BROADWORKS)
        val item: IPersonListItem? = activClickDescriptor.item
        args.putString("CONTACT_ID", item?.getUniqueIdentifier())
        return args
    }

    fun showDetailsScreen() {
        // storeClickDesciptor must run first, or the bundle describes the earlier or initial empty
        // selection.
        firePresenterEvent(Events.SHOW_DETAILS_SCREEN, getActiveItemData())
    }

    //---------------------------
    // general data
    lateinit var dataProvider: BroadworksDataProvider

    val isDataProviderEmpty: Boolean get() {
        return dataProvider.getItemsCount() == 0
    }

    //---------------------------
    // Empty screen methods

    val loadingString: String get() {
        return getResources().getString(R.string.tContactsLoading)
    }

    val errorDataString: String get() {
        // The provider returns a string resource id, which is resolved to text here.
        return getResources().getString(dataProvider.getErrorDataString())
    }

    enum class Events : IPresenterEventTypeEnum {
        LIST_UPDATED, SHOW_TOAST, SETUP_VISIBILITY, SHOW_DETAILS_SCREEN
    }

    //---------------------------
    // remote search
    fun startRemoteProcess(query: CharSequence) {
        (dataProvider as IRemotePerson).startRemoteProcess(query)
    }

    /**
     * Like the start and clear calls, this cast throws ClassCastException if the provider does not
     * implement IRemotePerson.
     */
    fun stopRemoteProcess() {
        (dataProvider as IRemotePerson).stopRemoteProcess()
    }

    fun clearAllSearchData() {
        (dataProvider as IRemotePerson).clearAllSearchData()
    }

    fun storeClickDesciptor(desc: RemoteTabAdapter.ClickDescriptor) {
        activClickDescriptor = desc
    }

    val isDataProviderLoading: Boolean get() {
        // Loading state comes from the provider viewed as an IFilterableDataProvider.
        return (dataProvider as IFilterableDataProvider<*>).isDataLoading()
    }
}
