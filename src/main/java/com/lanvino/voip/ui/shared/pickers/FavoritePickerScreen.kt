/*
 * Lets the user choose up to 20 contacts to add as favorites, built on the generic picker screen.
 * It supplies a ContactSearchListAdapter over the presenter's data provider and shows the
 * presenter's SHOW_INFO messages as toasts. Once the presenter has processed the selection, it
 * closes the dialog holding it.
 */
package com.lanvino.voip.ui.shared.pickers

import android.os.Bundle

import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.lists.recycler.AbstractMultiSelectRecyclerAdapter
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uireusable.adapters.ContactSearchListAdapter
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider
import com.lanvino.common.util.t9.ContactDataItem
import com.lanvino.voip.R
import com.lanvino.voip.ui.shared.pickers.generic.AbstractPickerPresenter
import com.lanvino.voip.ui.shared.pickers.generic.AbstractPickerScreen

@Layout(R.layout.picker_screen)
@Menu(R.menu.picker_screen_menu)
class FavoritePickerScreen : AbstractPickerScreen<FavoritePickerPresenter, ContactDataItem>() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This is the text the multi-select adapter shows when the selection cap from
        // getMaximumNumberOfSelections is reached.
        mAdapter.maximumReachedMessage = activity!!.getString(R.string.tMaximumSelectionsReached)
    }

    override fun onDestroy(finishing: Boolean) {
        // Clears the provider's filter text before the base teardown, so the search filter does
        // not stay applied on the provider.
        presenter.dataProvider.filterData("")
        super.onDestroy(finishing)
    }

    override fun onDataProcessed(result: Any?) {
        // Outside a dialog, the screen stays open after processing.
        if (isInsideDialog) {
            dismissScreenHolderDialog()
        }
    }

    override fun createAdapter(): AbstractMultiSelectRecyclerAdapter<ContactDataItem, *> {
        // The cast throws ClassCastException if the presenter's provider does not implement
        // ISimpleDataProvider.
        return ContactSearchListAdapter(mRecyclerView, presenter.dataProvider as ISimpleDataProvider<ContactDataItem>)
    }

    override fun getPresenterClass() = FavoritePickerPresenter::class.java

    override fun getTitle(): String? {
        return getString(R.string.tAddFavorites)
    }

    override fun getMaximumNumberOfSelections(savedInstanceState: Bundle?): Int {
        return 20
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        // A SHOW_INFO event with null data is ignored; any other event type goes to the base
        // picker handling.
        if (event.type === AbstractPickerPresenter.PickerPresenterEvents.SHOW_INFO) {
            if (event.data!= null) {
                toastShort(event.data as String)
            }
        } else {
            super.onPresenterEvent(event)
        }
    }

    override fun getNoDataString(): Int {
        return R.string.tContactsEmpty
    }

}
