/*
 * Shows a tab of remote person entries inside a multi-state view that switches between loading,
 * empty and content, and is driven by LdapTabPresenter. onCreate builds the view helper, layout
 * manager and adapter, subscribes to the adapter's click streams and restores the scroll position.
 * onStart attaches the presenter and onStop saves the scroll position before detaching it. A click
 * stores the item's descriptor in the presenter and asks it for details; the presenter answers
 * with a SHOW_DETAILS_SCREEN event whose Bundle is used to navigate to CONTACT_DISPLAY. Search
 * messages from CONTACT_ROOT_SCREEN start, stop or clear the remote search.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.PopupMenu
import com.lanvino.common.customelements.internal.views.indexer.FastScrollerRecyclerView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.lists.recycler.AbstractMultiSelectRecyclerAdapter
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.uireusable.PatchedLinearLayoutManager
import com.lanvino.common.uireusable.onMenuItemClickWithCatch
import com.lanvino.common.uireusable.adapters.RemoteTabAdapter
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider
import com.lanvino.common.uireusable.datatypes.IPersonListItem
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.dialer.MultiStateViewHelper
import com.lanvino.voip.ui.main.misc.EScreenList
import com.kennyc.view.MultiStateView
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy

@Layout(R.layout.ldap_tab_screen_layout)
class LdapTabScreen : AbstractScreen<LdapTabPresenter>() {

    private val TAG = "LdapTabScreen"

    private lateinit var mMultiStateHelper: MultiStateViewHelper
    lateinit var mPersonsList: FastScrollerRecyclerView
    lateinit var mAdapter: RemoteTabAdapter
    lateinit var mLinearLayoutManager: PatchedLinearLayoutManager

    private var mClickDescDisposable: Disposable? = null
    private var mLongClickDisposable: Disposable? = null

    var mActiveItemView: View? = null

    val LDAP_TAB_LAYOUT_INDEX = "LDAP_TAB_LAYOUT_INDEX"

    override fun getTitle() = ""

    /**
     * Only event types from LdapTabPresenter.Events are handled and others are ignored;
     * SHOW_DETAILS_SCREEN needs its data to be a Bundle, otherwise the cast throws.
     */
    override fun onPresenterEvent(event: PresenterEvent) {
        val type = event.type
        when (type) {
            is LdapTabPresenter.Events -> {
                Log.i(TAG, "Presenter Event: ${type.name}")
                when (type) {
                    LdapTabPresenter.Events.SETUP_VISIBILITY -> setVisibilities()
                    LdapTabPresenter.Events.LIST_UPDATED -> mAdapter.notifyDataChanged()
                    LdapTabPresenter.Events.SHOW_DETAILS_SCREEN -> {
                        val bundle = event.data as Bundle
                        coordinator.flow(bundle).goTo(EScreenList.CONTACT_DISPLAY)
                    }
                    else -> {}
                }
            }
        }

    }

    override fun getPresenterClass() = LdapTabPresenter::class.java

    /**
     * The order matters: initAdapter needs mPersonsList, and reloadDataScreen needs mAdapter and
     * the layout manager already set.
     */
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        mMultiStateHelper = MultiStateViewHelper(layout, activity)
        mPersonsList = mMultiStateHelper.fastScrollerRecyclerView
        mLinearLayoutManager = PatchedLinearLayoutManager(activity)
        mPersonsList.layoutManager = mLinearLayoutManager
        initAdapter()
        reloadDataScreen()
        restoreLayoutState()
    }

    /**
     * Earlier subscriptions are disposed before new ones are made, so calling this again does not
     * deliver each click twice; if an observable is null, its disposable stays null.
     */
    fun reloadDataScreen() {
        mClickDescDisposable?.dispose()
        mClickDescDisposable = mAdapter.clickObservable?.subscribeBy(
                onNext = {
                    presenter.storeClickDesciptor(it)
                    mActiveItemView = it.view
                    presenter.showDetailsScreen()
                },
                onError = { Log.e(TAG, "mClickDescDisposable error", it) },
                onComplete = { Log.w(TAG, "mClickDescDisposable complete") }
        )

        mLongClickDisposable?.dispose()
        mLongClickDisposable = mAdapter.longClickObservable?.subscribeBy(
            onError = { Log.e(TAG, "mLongClickDisposable error", it) },
            onComplete = { Log.w(TAG, "mLongClickDisposable complete") },
            onNext = {
                // the options menu is shown on long press only outside tablet mode
                if (!isInTabletMode()) {
                    // The descriptor is stored before the menu is shown, so the menu's view action
                    // opens the item that was long-pressed.
                    presenter.storeClickDesciptor(it)
                    mActiveItemView = it.view
                    showOptionsDialog()
                }
            }
        )
        // The data provider is set before the adapter is attached and refreshed, so the first
        // refresh already reads presenter data.
        setDataProvider()
        mPersonsList.adapter = mAdapter
        mAdapter.notifyDataChanged()
    }

    private fun setDataProvider() {
        // The cast checks only that the provider is an ISimpleDataProvider; its item type is not
        // checked at runtime.
        mAdapter.setDataProvider(presenter.dataProvider as ISimpleDataProvider<IPersonListItem>)
    }

    private fun initAdapter() {
        mAdapter = RemoteTabAdapter(mPersonsList)
        // Tablet mode uses single selection, and the long-press menu is also skipped there.
        if (isInTabletMode()) mAdapter.setSelectionMode(AbstractMultiSelectRecyclerAdapter.SelectionMode.Single)
    }

    override fun onResume() {
        super.onResume()
        setVisibilities()
    }

    /**
     * Loading is checked before empty, so when both flags are true the loading state and loading
     * text win; content is shown only when neither flag is set.
     */
    fun setVisibilities() {
        if (presenter.isDataProviderLoading) {
            mMultiStateHelper.multiStateView.setViewState(MultiStateView.VIEW_STATE_LOADING)
            mMultiStateHelper.noDataView.text = presenter.getLoadingString()
        } else if (presenter.isDataProviderEmpty) {
            mMultiStateHelper.multiStateView.setViewState(MultiStateView.VIEW_STATE_EMPTY)
            mMultiStateHelper.noDataView.text = presenter.getErrorDataString()
        } else {
            mMultiStateHelper.multiStateView.setViewState(MultiStateView.VIEW_STATE_CONTENT)
        }
    }

    private fun showOptionsDialog() {
        // Nothing is shown when no item view has been recorded.
        mActiveItemView?.let {
            val popupMenu = PopupMenu(activity, it, Gravity.CENTER or Gravity.BOTTOM)
            popupMenu.inflate(R.menu.remote_contact_tab_operations)
            popupMenu.onMenuItemClickWithCatch { item: MenuItem ->
                when (item.itemId) {
                    R.id.contact_option_view -> presenter.run { showDetailsScreen() }
                }
            }
            showPopupMenu(popupMenu)
        }
    }


    override fun onStart(bundle: Bundle?) {
        super.onStart(bundle)
        presenter.subscribe(this)
    }

    /**
     * The position is saved before the presenter is detached.
     */
    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)
        saveLayoutState(finishing)
        presenter.unsubscribe()
    }

    fun saveLayoutState(isScreenFinishing: Boolean) {
        // findFirstVisibleItemPosition returns -1 when no row is visible.
        save(LDAP_TAB_LAYOUT_INDEX, mLinearLayoutManager.findFirstVisibleItemPosition())
    }

    fun restoreLayoutState() {
        // The stored value must be an Int, or the cast throws.
        if (restore(LDAP_TAB_LAYOUT_INDEX) != null)
            mLinearLayoutManager.scrollToPosition(restore(LDAP_TAB_LAYOUT_INDEX) as Int)
    }


    /**
     * Only messages from CONTACT_ROOT_SCREEN are handled. The three keys are checked independently
     * and in order, so one message with both SEARCH_VALUE_KEY and SEARCH_CLEAR_KEY first starts a
     * search and then clears all search data. Visibility is refreshed afterwards.
     */
    override fun onNewMessage(message: Bundle, sender: IScreenEnum) {
        super.onNewMessage(message, sender)
        if (sender === EScreenList.CONTACT_ROOT_SCREEN) {
            if (message.containsKey("SEARCH_VALUE_KEY"))
                presenter.startRemoteProcess(message.get("SEARCH_VALUE_KEY") as String)
            if (message.containsKey("SEARCH_CLOSE_KEY"))
                presenter.stopRemoteProcess()
            if (message.containsKey("SEARCH_CLEAR_KEY"))
                presenter.clearAllSearchData()
            setVisibilities()
        }
    }
}
