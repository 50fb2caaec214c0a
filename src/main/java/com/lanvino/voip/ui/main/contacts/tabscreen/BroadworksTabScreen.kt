/*
 * Shows a scrollable list of remote contacts that the presenter supplies, and switches the view
 * between loading, empty and content states. onCreate builds the list, layout manager and adapter.
 * It then subscribes to the adapter's click streams and restores the saved scroll position.
 * onStart and onStop subscribe and unsubscribe the presenter, and onStop also saves the first
 * visible row. Search messages from the contact root screen start, stop or clear the presenter's
 * remote search, and presenter events refresh the list, update visibility or navigate to contact
 * details.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import android.os.Bundle
import android.view.Gravity
import android.view.View
import androidx.appcompat.widget.PopupMenu
import com.kennyc.view.MultiStateView
import com.lanvino.common.customelements.internal.views.indexer.FastScrollerRecyclerView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.lists.recycler.AbstractMultiSelectRecyclerAdapter
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.uireusable.PatchedLinearLayoutManager
import com.lanvino.common.uireusable.onMenuItemClickWithCatch
import com.lanvino.common.uireusable.adapters.RemoteTabAdapter
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.dialer.MultiStateViewHelper
import com.lanvino.voip.ui.main.misc.EScreenList
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy

@Layout(R.layout.broadworks_tab_screen)
class BroadworksTabScreen : AbstractScreen<BroadworksTabPresenter>() {

    private val TAG = "BroadworksTabScreen"

    /**
     * Key under which save() stores the first visible row and restore() reads it back.
     */
    val BROADWORKS_TAB_LAYOUT_INDEX = "BROADWORKS_TAB_LAYOUT_INDEX"

    /**
     * Both subscriptions are replaced in reloadDataScreen; disposing the old one first stops a
     * repeated call from leaving two handlers that would each react to one click.
     */
    private var mClickDescDisposable: Disposable? = null
    private var mLongClickDisposable: Disposable? = null


    /**
     * View of the most recently clicked row, used as the anchor of the long-click popup.
     */
    var mActiveItemView: View? = null
    lateinit var mAdapter: RemoteTabAdapter

    private lateinit var mMultiStateHelper: MultiStateViewHelper

    lateinit var mPersonsList: FastScrollerRecyclerView

    lateinit var mLinearLayoutManager: PatchedLinearLayoutManager

    override fun getTitle(): String {
        return ""
    }

    override fun getPresenterClass(): Class<BroadworksTabPresenter> {
        return BroadworksTabPresenter::class.java
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Order matters: the adapter is built from mPersonsList, reloadDataScreen needs mAdapter,
        // and restoring the scroll position comes after the adapter is attached.
        mMultiStateHelper = MultiStateViewHelper(layout as View, activity)
        mPersonsList = mMultiStateHelper.fastScrollerRecyclerView
        mLinearLayoutManager = PatchedLinearLayoutManager(activity)
        mPersonsList.layoutManager = mLinearLayoutManager

        initAdapter()
        reloadDataScreen()
        restoreLayoutState()
    }

    fun reloadDataScreen() {
        if (mClickDescDisposable != null) {
            mClickDescDisposable!!.dispose()
        }
        // If clickObservable is null, the disposable stays null and taps do nothing; otherwise the
        // descriptor is stored before showDetailsScreen is asked for.
        mClickDescDisposable = mAdapter.clickObservable?.subscribeBy(
            onError = { Log.e(TAG, "mClickDescDisposable error", it) },
            onComplete = { Log.w(TAG, "mClickDescDisposable complete") },
            onNext = {
                presenter.storeClickDesciptor(it)
                mActiveItemView = it.view
                presenter.showDetailsScreen()
            }
        )

        if (mLongClickDisposable != null) {
            mLongClickDisposable!!.dispose()
        }
        // Long clicks are ignored in tablet mode, where initAdapter sets single selection;
        // otherwise the descriptor and anchor view are stored before the popup is shown.
        mLongClickDisposable = (mAdapter as? RemoteTabAdapter)?.longClickObservable?.subscribeBy(
            onError = { Log.e(TAG, "mLongClickDisposable error", it) },
            onComplete = { Log.w(TAG, "mLongClickDisposable complete") },
            onNext = {
                if (!isInTabletMode) {
                    presenter.storeClickDesciptor(it)
                    mActiveItemView = it.view
                    // Normalny tryb - pokaż dialog.
                    showOptionsDialog()
                }
            }
        )
        // The data provider is set before the adapter is attached and notified, so the first draw
        // reads current data.
        setDataProvider()
        mPersonsList.adapter = mAdapter
        mAdapter.notifyDataChanged()
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        // Events whose type is not one of this presenter's Events are ignored.
        if (event.type is BroadworksTabPresenter.Events) {
            val type = event.type as BroadworksTabPresenter.Events
            Log.i(TAG, "Presenter Event: " + type.name)

            when (type) {
                BroadworksTabPresenter.Events.SETUP_VISIBILITY -> setVisibilities()
                BroadworksTabPresenter.Events.LIST_UPDATED -> mAdapter.notifyDataChanged()
                BroadworksTabPresenter.Events.SHOW_DETAILS_SCREEN -> {
                    // SHOW_DETAILS_SCREEN must carry a Bundle in data, or this cast throws; the
                    // bundle is passed on to the contact display screen.
                    val data = event.data as Bundle
                    coordinator.flow(data).goTo(EScreenList.CONTACT_DISPLAY)
                }
                else -> {}
            }
        }
    }

    override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState)

        presenter.subscribe(this)
    }

    override fun onStop(isScreenFinishing: Boolean) {
        super.onStop(isScreenFinishing)
        // The scroll position is saved on every stop, before the presenter is unsubscribed.
        saveLayoutState(isScreenFinishing)
        presenter.unsubscribe()
    }

    fun saveLayoutState(isScreenFinishing: Boolean) {
        // Stores the index of the top visible row, for example 12 when rows 12 onward are shown;
        // on an empty list this is RecyclerView.NO_POSITION.
        save(BROADWORKS_TAB_LAYOUT_INDEX, mLinearLayoutManager.findFirstVisibleItemPosition())
    }

    fun restoreLayoutState() {
        // restore returns null when nothing was saved, such as on first creation, and then no
        // scroll happens.
        if (restore(BROADWORKS_TAB_LAYOUT_INDEX) != null) {
            val previousLayoutIndex = restore(BROADWORKS_TAB_LAYOUT_INDEX) as Int
            mLinearLayoutManager.scrollToPosition(previousLayoutIndex)
        }
    }

    override fun onNewMessage(data: Bundle, fromScreen: IScreenEnum) {
        super.onNewMessage(data, fromScreen)
        // Messages from any other screen are ignored. One bundle may hold several keys; they are
        // applied in the order search, close, clear, and the view state is refreshed once at the
        // end.
        if (fromScreen === EScreenList.CONTACT_ROOT_SCREEN) {
            if (data.containsKey("SEARCH_VALUE_KEY")) {
                val phrase = data.get("SEARCH_VALUE_KEY") as String
                presenter.startRemoteProcess(phrase)
            }
            if (data.containsKey("SEARCH_CLOSE_KEY")) {
                presenter.stopRemoteProcess()
            }
            if (data.containsKey("SEARCH_CLEAR_KEY")) {
                presenter.clearAllSearchData()
            }
            setVisibilities()
        }
    }

    private fun showOptionsDialog() {
        mActiveItemView?.let { mActive ->
            // Show the options menu anchored below the clicked item
            val popup = PopupMenu(activity, mActive, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
            popup.inflate(R.menu.remote_contact_tab_operations)
            // Only the view option is handled; any other menu item does nothing.
            popup.onMenuItemClickWithCatch { item ->
                when (item.itemId) {
                    R.id.contact_option_view -> {
                        presenter.showDetailsScreen()
                    }
                }
            }
            showPopupMenu(popup)
        }
    }

    fun setVisibilities() {
        // Loading is checked first, so a provider that is both loading and empty shows the loading
        // state.
        if (presenter.isDataProviderLoading) {
            // loading state
            mMultiStateHelper.multiStateView.viewState = MultiStateView.VIEW_STATE_LOADING
            // The same text view shows the loading message here and the error message in the empty
            // state.
            mMultiStateHelper.noDataView.setText(presenter.loadingString)
        } else if (presenter.isDataProviderEmpty) {
            // empty state
            mMultiStateHelper.multiStateView.viewState = MultiStateView.VIEW_STATE_EMPTY
            mMultiStateHelper.noDataView.setText(presenter.errorDataString)
        } else {
            // content state
            mMultiStateHelper.multiStateView.viewState = MultiStateView.VIEW_STATE_CONTENT
        }
    }

    private fun setDataProvider() {
        val dataProvider = presenter.dataProvider
        mAdapter.setDataProvider(dataProvider)
    }

    override fun onResume() {
        super.onResume()
        // Refreshed on every resume because the provider's state may have changed while the screen
        // was hidden.
        setVisibilities()
    }

    private fun initAdapter() {
        mAdapter = RemoteTabAdapter(mPersonsList)
        // Tablet mode keeps one row selected at a time instead of showing a popup on long click.
        if (isInTabletMode) {
            mAdapter.selectionMode = AbstractMultiSelectRecyclerAdapter.SelectionMode.Single
        }
    }
}
