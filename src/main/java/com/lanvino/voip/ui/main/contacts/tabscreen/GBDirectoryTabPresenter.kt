/*
 * Drives the directory search tab, whose results come from a remote query instead of a stored
 * list. onCreate creates the directory provider and attaches the listener straight away, so no
 * separate subscription call is needed. Search start, stop and clear are passed to the provider
 * through its IRemotePerson side. When data finishes loading, the listener fires LIST_UPDATED and
 * then SETUP_VISIBILITY, and the view rereads the loading, empty and error state through the query
 * methods.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import android.os.Bundle
import com.lanvino.common.controller.contacts.genband.GenbandDirectoryDataProvider
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.adapters.RemoteTabAdapter
import com.lanvino.common.uireusable.dataprovider.IExtraFilterableDataProviderListener
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider
import com.lanvino.common.uireusable.datatypes.IRemotePerson
import com.lanvino.voip.R

class GBDirectoryTabPresenter : AbstractPresenter() {
    enum class Events : IPresenterEventTypeEnum {
        LIST_UPDATED, SHOW_TOAST, SETUP_VISIBILITY, SHOW_DETAILS_SCREEN
    }

    lateinit var dataProvider: GenbandDirectoryDataProvider
    /**
     * Holds a descriptor with two nulls until the view stores the clicked row's descriptor.
     */
    private var activClickDescriptor: RemoteTabAdapter.ClickDescriptor = RemoteTabAdapter.ClickDescriptor(null, null)

    override fun onCreate() {
        super.onCreate()
        // The provider must exist before the listener is attached. Calling createDataProvider
        // again later replaces the provider, and this class attaches no listener to the new one.
        createDataProvider()
        dataProvider.attachWeakListenerV2(iExtendedFilterableDataProviderListener)
    }

    fun createDataProvider() {
        dataProvider = GenbandDirectoryDataProvider(BriaGraph.genbandContactModule!!)
    }

    open val activeItemData: Bundle
        get() {
            // A new empty Bundle is built on each read, so SHOW_DETAILS_SCREEN carries no contact
            // data.
            return Bundle()
        }

    fun showDetailsScreen() {
        firePresenterEvent(Events.SHOW_DETAILS_SCREEN, activeItemData)
    }

    fun isDataProviderLoading(): Boolean = (dataProvider as IFilterableDataProvider<*>).isDataLoading()

    fun isDataProviderEmpty(): Boolean = 0 == dataProvider.itemsCount

    fun getLoadingString(): String {
        return resources.getString(R.string.tContactsLoading)
    }

    fun getErrorDataString(): String {
        // The provider chooses the string resource id, so the message follows the provider's
        // current error state.
        return resources.getString(dataProvider.errorDataString)
    }

    /**
     * This and the next two methods throw ClassCastException unless the provider also implements
     * IRemotePerson.
     */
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

    private val iExtendedFilterableDataProviderListener: IExtraFilterableDataProviderListener =
        object : IExtraFilterableDataProviderListener {
            override fun updatedItem(pos: Int) {}
            override fun removedItem(pos: Int) {}
            override fun addedItem() {}
            // Only load completion is forwarded; item-level callbacks are ignored, so the list is
            // redrawn as a whole.
            override fun onDataLoaded(isEmpty: Boolean) {
                firePresenterEvent(Events.LIST_UPDATED)
                firePresenterEvent(Events.SETUP_VISIBILITY)
            }

            override fun onDataLoading() {}
        }
}
