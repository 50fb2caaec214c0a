/*
 * Runs a list screen whose rows come from the presenter's data provider, switching between
 * loading, empty and content states. onCreate builds the list, its layout manager and adapter,
 * then wires click streams, attaches the adapter and restores the saved scroll position. The
 * presenter is subscribed in onStart and unsubscribed in onStop, where the top row position is
 * saved. Presenter events refresh visibility, refresh the adapter or navigate to contact display.
 * Messages from the contact root screen start, stop or clear a remote search.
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

@Layout(R.layout.gb_directory_layout)
class GBDirectoryTabScreen() : AbstractScreen<GBDirectoryTabPresenter>() {

    private val TAG = "GBDirectoryTabScreen"

    /**
     * Key under which the first visible row position is saved in onStop and read back in onCreate.
     */
    val GB_TAB_LAYOUT_INDEX = "GB_TAB_LAYOUT_INDEX"

    //UI
    private lateinit var mMultiStateHelper : MultiStateViewHelper
    lateinit var mAdapter: RemoteTabAdapter
    lateinit var mLinearLayoutManager : PatchedLinearLayoutManager
    lateinit var mPersonsList: FastScrollerRecyclerView
    /**
     * Row view from the latest click or long click; the popup menu is anchored to it, so while it
     * is null no menu appears.
     */
    var mActiveItemView: View? = null
    /**
     * Held so reloadDataScreen can dispose the previous subscription before subscribing again,
     * leaving one handler per stream.
     */
    private var mClickDescDisposable: Disposable? = null
    private var mLongClickDisposable: Disposable? = null

    public override fun onPresenterEvent(event: PresenterEvent) {
        // Events whose type is not this presenter's enum are ignored.
        if(event.getType() is GBDirectoryTabPresenter.Events) {
            Log.i(TAG, "Presenter Event: ${(event.getType() as GBDirectoryTabPresenter.Events).name}")
            when (event.getType() as GBDirectoryTabPresenter.Events) {
                GBDirectoryTabPresenter.Events.SETUP_VISIBILITY -> {
                    this.setVisibilities()
                }
                GBDirectoryTabPresenter.Events.LIST_UPDATED -> {
                    this.mAdapter.notifyDataChanged()
                }
                GBDirectoryTabPresenter.Events.SHOW_DETAILS_SCREEN -> {
                    // The event data must be a Bundle, or the cast throws; it is handed to the
                    // flow that opens the contact display screen.
                    this.coordinator.flow(event.getData() as Bundle).goTo(EScreenList.CONTACT_DISPLAY)
                }
                else -> {}
            }
        }
    }

    override fun getPresenterClass(): Class<GBDirectoryTabPresenter> {
        return GBDirectoryTabPresenter::class.java
    }

    /**
     * Order matters: the adapter is built with mPersonsList, reloadDataScreen needs mAdapter, and
     * the scroll restore runs once the adapter is attached.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mMultiStateHelper = MultiStateViewHelper(getLayout(), activity)
        mPersonsList = mMultiStateHelper.getFastScrollerRecyclerView()
        mLinearLayoutManager = PatchedLinearLayoutManager(activity)
        mPersonsList.setLayoutManager(mLinearLayoutManager)

        this.initAdapter()

        this.reloadDataScreen()

        this.restoreLayoutState()
    }

    /**
     * May be called again; each call replaces both subscriptions, sets the data provider again and
     * reattaches the adapter.
     */
    fun reloadDataScreen() {
        mClickDescDisposable?.dispose()
        // If the adapter exposes no click stream, no subscription is made and the field stays
        // null.
        mClickDescDisposable = mAdapter.clickObservable?.subscribeBy(
                onError =  { e -> Log.e(TAG, "mClickDescDisposable error", e) },
                onComplete = { Log.w(TAG, "mClickDescDisposable complete") },
                onNext = { ext ->
                    this.getPresenter().storeClickDesciptor(ext)
                    this.mActiveItemView = ext.view
                    this.getPresenter().showDetailsScreen()
                }
        )

        mLongClickDisposable?.dispose()
        mLongClickDisposable = (mAdapter as? RemoteTabAdapter)?.longClickObservable?.subscribeBy(
                onError =  { e -> Log.e(TAG, "mLongClickDisposable error", e) },
                onComplete = { Log.w(TAG, "mLongClickDisposable complete") },
                onNext = { ext ->
                    //When in tablet mode, details are already shown after single click
                    if (!isInTabletMode()) {
                        // Same bookkeeping as a single click, but opens the options menu instead
                        // of going straight to details.
                        this.getPresenter().storeClickDesciptor(ext)
                        this.mActiveItemView = ext.view
                        this.showOptionsDialog()
                    }
                }
        )

        setDataProvider()

        // Attached only after the data provider is set, so the first refresh has data to draw.
        mPersonsList.setAdapter(mAdapter)
        mAdapter.notifyDataChanged()
    }

    private fun setDataProvider() {
        mAdapter.setDataProvider(this.getPresenter().dataProvider)
    }

    private fun initAdapter() {
        mAdapter = RemoteTabAdapter(mPersonsList)
        // Single selection only in tablet mode; otherwise the adapter keeps its default mode.
        if(isInTabletMode()) {
            mAdapter.setSelectionMode(AbstractMultiSelectRecyclerAdapter.SelectionMode.Single)
        }
    }

    override fun onResume() {
        super.onResume()
        this.setVisibilities()
    }

    /**
     * Loading is checked first, so a provider that is still loading shows the loading state even
     * when it has no rows yet.
     */
    fun setVisibilities() {
        // View states: 3 = loading, 2 = empty, 0 = content
        if (getPresenter().isDataProviderLoading()) {
            mMultiStateHelper.getMultiStateView().setViewState(MultiStateView.VIEW_STATE_LOADING)
            mMultiStateHelper.getNoDataView().setText(getPresenter().getLoadingString())
        } else if (this.getPresenter().isDataProviderEmpty()) {
            mMultiStateHelper.getMultiStateView().setViewState(MultiStateView.VIEW_STATE_EMPTY)
            mMultiStateHelper.getNoDataView().setText(getPresenter().getErrorDataString())
        } else {
            mMultiStateHelper.getMultiStateView().setViewState(MultiStateView.VIEW_STATE_CONTENT)
        }
    }

    private fun showOptionsDialog() {
        // With no active item view nothing happens.
        mActiveItemView?.let { view ->
            PopupMenu(getActivity(), view, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).run {
                inflate(R.menu.remote_contact_tab_operations)

                onMenuItemClickWithCatch { item ->
                    when(item.itemId){
                        // Only the view option is handled; any other item is ignored.
                        R.id.contact_option_view -> {
                            this@GBDirectoryTabScreen.getPresenter().showDetailsScreen()
                        }
                        else -> {
                        }
                    }
                }

                showPopupMenu(this)
            }
        }
    }

    override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState)
        getPresenter().subscribe(this)
    }

    /**
     * The position is saved before the presenter is unsubscribed.
     */
    override fun onStop(isScreenFinishing: Boolean) {
        super.onStop(isScreenFinishing)
        this.saveLayoutState(isScreenFinishing)
        getPresenter().unsubscribe()
    }

    fun saveLayoutState(isScreenFinishing : Boolean) {
        //Save index of top view
        this.save(GB_TAB_LAYOUT_INDEX, mLinearLayoutManager.findFirstVisibleItemPosition())
    }

    fun restoreLayoutState() {
        // The stored value must be an Int, or the cast throws; with nothing stored, the list keeps
        // its default position.
        if (this.restore(GB_TAB_LAYOUT_INDEX) != null) {
            mLinearLayoutManager.scrollToPosition(this.restore(GB_TAB_LAYOUT_INDEX) as Int)
        }
    }

    override fun onNewMessage(message: Bundle, sender: IScreenEnum) {
        super.onNewMessage(message, sender)
        // Identity check: messages from any other sender are ignored and do not refresh
        // visibility.
        if (sender === EScreenList.CONTACT_ROOT_SCREEN) {
            // Each key is checked on its own, so one message holding several keys starts, then
            // stops, then clears the search in that order before visibility is refreshed.
            if (message.containsKey("SEARCH_VALUE_KEY")) {
                getPresenter().startRemoteProcess(message.get("SEARCH_VALUE_KEY") as String)
            }
            if (message.containsKey("SEARCH_CLOSE_KEY")) {
                getPresenter().stopRemoteProcess()
            }
            if (message.containsKey("SEARCH_CLEAR_KEY")) {
                getPresenter().clearAllSearchData()
            }
            setVisibilities()
        }
    }

    /**
     * The screen supplies an empty title.
     */
    override fun getTitle(): String {
        return ""
    }
}
