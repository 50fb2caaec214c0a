/*
 * Abstract call-log list screen that shows a presenter's grouped list in a RecyclerView, with
 * filter tabs and a search bar, and reacts to presenter events by refreshing the adapter, showing
 * a delete dialog or launching play and share choosers. onCreate builds the adapter and layout
 * manager before it sets up tabs and restores state. onStart subscribes to the presenter and
 * attaches the scroll, recycler and search listeners, and onStop removes them. Tabs, search and
 * onNewConfig all change the filter by assigning a new CallLogFilter to presenter.filter. Scroll
 * position is saved under the filter type's name before a tab switch and restored once on the next
 * data-set change.
 */
package com.lanvino.voip.ui.main.calllog

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.ui.setVisible
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.branding.ColorTabLayout
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.uireusable.CustomSearchView
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.calllog.CallLogFilter.FilterType
import com.lanvino.voip.ui.main.calllog.callloglist.CallLogListClickHandler
import com.lanvino.voip.ui.main.misc.EScreenList
import com.google.android.material.tabs.TabLayout

@Layout(R.layout.calllog_list_screen)
abstract class CallLogAbstractScreen<Presenter : CallLogAbstractPresenter> : AbstractScreen<Presenter>(),
    CallLogListClickHandler {

    private val TAG: String = "CallLogAbstractScreen"

    /**
     * Dialog id that createDialog matches; showDialog passes it together with a bundle holding
     * KEY_ITEM_POSITION.
     */
    private final val DIALOG_DELETE_CALL_RECORD_CONFIRMATION = 3302

    @InjectView(R.id.calllog_list_screen_recycler_view)
    protected lateinit var mRecyclerView: RecyclerView

    /**
     * Built in onCreate rather than injected, so it must exist before doRestoreState runs or any
     * scroll callback queries it for visible positions.
     */
    protected lateinit var mLinearLayoutManager: LinearLayoutManager

    @InjectView(R.id.calllog_list_screen_empty_view)
    protected lateinit var mEmptyView: TextView

    @InjectView(R.id.calllog_list_screen_tabs)
    @ColorTabLayout
    protected lateinit var mTabLayout: TabLayout

    /**
     * Nullable, so every use goes through a safe call and the screen still works when the layout
     * has no search view.
     */
    @InjectView(R.id.search_view)
    var mSearchView: CustomSearchView? = null

    /**
     * Attached in onStart and detached in onStop, so scroll reports reach the presenter only while
     * this screen is subscribed.
     */
    private val mOnScrollListener = object : RecyclerView.OnScrollListener() {

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            // Only the idle state reports the visible range; dragging and settling states are
            // ignored here.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                presenter.onScrollStopped(
                    mLinearLayoutManager.findFirstVisibleItemPosition(),
                    mLinearLayoutManager.findLastVisibleItemPosition()
                )
            }
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // Reports on every scroll step with the vertical delta, which RecyclerView makes
            // positive when scrolling down and negative when scrolling up.
            presenter.onScrolling(
                mLinearLayoutManager.findFirstVisibleItemPosition(),
                mLinearLayoutManager.findLastVisibleItemPosition(),
                dy
            )
        }

    }

    protected lateinit var mAdapter: CallLogListAdapter

    private val branding: Branding
        get() = BriaGraph.branding

    /**
     * Event types are compared by identity, and unknown types are ignored. The type of event.data
     * differs per event: an Int position, a String message, a Uri, or a Pair of Uri and String.
     */
    override fun onPresenterEvent(event: PresenterEvent) {
        val eventType = event.type

        if (eventType === CallLogAbstractPresenter.Events.DATA_SET_CHANGED) {
            handleDataSetChanged()
        }
        else if(eventType === CallLogAbstractPresenter.Events.DATA_SET_UPDATED) {
            // event.data is an adapter position. The non-null payload lets an adapter that handles
            // payloads rebind only part of the row.
            mAdapter.notifyItemChanged(event.data as Int, Unit)
        }
        else if (eventType === CallLogAbstractPresenter.Events.DATA_SET_SIZE_CHANGED) {
            // Closes any open context menu before the rows are rebuilt, so a menu opened for one
            // row does not stay up after rows are added or removed.
            activity.closeContextMenu()
            handleDataSetChanged()
        }
        else if (eventType === CallLogAbstractPresenter.Events.SHOW_MESSAGE_LONG) {
            toastLong(event.data as String)
        }
        else if (eventType === CallLogAbstractPresenter.Events.SHOW_DELETE_CALL_RECORD_CONFIRMATION){
            // The position is carried in the dialog bundle so that the dialog's Yes handler can
            // pass it back to the presenter.
            val bundle = Bundle(1)
            bundle.putInt(KEY_ITEM_POSITION, event.data as Int)
            showDialog(DIALOG_DELETE_CALL_RECORD_CONFIRMATION, bundle)
        }
        else if (eventType === CallLogAbstractPresenter.Events.SHOW_PLAY_RECORD_VIEW) {
            showPlayRecordActivity(event.data as Uri)
        }
        else if (eventType === CallLogAbstractPresenter.Events.SHOW_SHARE_RECORD_VIEW){
            val data = event.data as Pair<*, *>
            showShareRecordActivity(data.first as Uri, data.second as String)
        }
        else if (eventType === CallLogAbstractPresenter.Events.UPDATE_SELECTED_TAB) {
            updateSelectedTab()
        }
        else if (eventType === CallLogAbstractPresenter.Events.CLOSE_SEARCH_BAR) {
            mSearchView?.close()
            mSearchView?.setVisibility(View.GONE)
        }

    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        presenter.setInTabletMode(isInTabletMode)

        mAdapter = CallLogListAdapter(this)

        mLinearLayoutManager = LinearLayoutManager(activity)

        mRecyclerView.adapter = mAdapter
        mRecyclerView.layoutManager = mLinearLayoutManager

        setupTabs()

        // Show the search bar again while a text query is still set
        if (presenter.filter.query != null) {
            mSearchView?.setVisibility(View.VISIBLE)
            mSearchView?.setSearchString(presenter.filter.query)
        }

        // On first creation the bundle is null. The restored state is then null, and
        // LinearLayoutManager ignores a null state.
        doRestoreState(bundle)

    }


    override fun onStart(`in`: Bundle?) {
        super.onStart(`in`)

        // Subscribes before the listeners are attached, so events they trigger can reach this
        // screen.
        presenter.subscribe(this)

        mRecyclerView.addOnScrollListener(mOnScrollListener)

        mRecyclerView.setRecyclerListener(object : RecyclerView.RecyclerListener{
            override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
                // getAdapterPosition returns -1 (NO_POSITION) for a holder no longer bound to a
                // position, and that value is passed to the presenter unchanged.
                presenter.onViewRecycled(holder.getAdapterPosition())
            }
        })

        mSearchView?.setEventHandler(object : CustomSearchView.EventHandler {
            override fun searchFor(text: String?) {
                // A null search text becomes an empty query. Clearing and closing the bar also set
                // an empty query.
                presenter.filter = presenter.filter.copyWithQuery(text ?: "")
            }

            override fun onOpened() {

            }

            override fun onClear() {
                presenter.filter = presenter.filter.copyWithQuery("")
            }

            override fun onClosed() {
                presenter.filter = presenter.filter.copyWithQuery("")
            }
        })
    }

    override fun onNewConfig(`in`: Bundle?) {
        super.onNewConfig(`in`)

        // The filter is replaced only when CALL_HISTORY_FILTER_TYPE is present; a text query
        // without a filter type has no effect here.
        presenter.onScreenNewConfig(`in`)

        val query = `in`?.getString("CALL_HISTORY_TEXT_QUERY")

        var queryText: String? = null
        if (query != null) queryText = query

        val strFilterType: String? = `in`?.getString("CALL_HISTORY_FILTER_TYPE")
        if (strFilterType != null) {
            var filterType : CallLogFilter.FilterType = CallLogFilter.FilterType.ALL
            // Only "all" and "missed" are recognised. Any other string, for example "conference",
            // falls back to ALL and is reported through CrashInDebug.
            when (strFilterType) {
                "all" -> filterType = CallLogFilter.FilterType.ALL
                "missed" -> filterType = CallLogFilter.FilterType.MISSED
                else -> {
                    filterType = CallLogFilter.FilterType.ALL
                    CrashInDebug.with(TAG, "Unknown filter: " + strFilterType)
                }
            }
            // The tab listener from setupTabs is already attached. Selecting an unselected tab
            // therefore runs onTabSelected, which saves the layout state and sets a type-only
            // filter before the filter is replaced below.
            for (i in 0 until mTabLayout.getTabCount()) {
                val tab = mTabLayout.getTabAt(i)
                if (tab?.getTag() === filterType) tab?.select()
            }

            if (queryText != null) {
                mSearchView?.setVisibility(View.VISIBLE)
                mSearchView?.setSearchString(queryText)
            } else {
                // With no query, a visible bar is closed and queryText stays null, so the new
                // filter carries no query.
                if (mSearchView?.getVisibility() == View.VISIBLE)
                    mSearchView?.close()
                queryText = null
            }
            presenter.filter = CallLogFilter(filterType, queryText)
        }
    }

    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)

        // Mirrors onStart: after unsubscribing, the recycler and scroll listeners are detached so
        // they stop calling the presenter.
        presenter.unsubscribe()

        mRecyclerView.setRecyclerListener(null)

        mRecyclerView.removeOnScrollListener(mOnScrollListener)
    }

    override fun onDestroy(finishing: Boolean) {
        super.onDestroy(finishing)
    }


    override fun onSaveState(stateBundle: Bundle) {
        // The list position is stored before super runs, under the key that doRestoreState reads.
        stateBundle.putParcelable(KEY_LINEAR_LAYOUT_MANAGER_STATE, mLinearLayoutManager.onSaveInstanceState())

        super.onSaveState(stateBundle)
    }


    override fun onRestoreState(stateBundle: Bundle) {
        super.onRestoreState(stateBundle)

        doRestoreState(stateBundle)
    }


    /**
     * Open so that subclasses can restore extra state; both onCreate and onRestoreState route
     * through here.
     */
    protected open fun doRestoreState(stateBundle: Bundle?) {
        val listLayoutState = stateBundle?.getParcelable<Parcelable>(KEY_LINEAR_LAYOUT_MANAGER_STATE)
        mLinearLayoutManager.onRestoreInstanceState(listLayoutState)
    }

    override fun onPause(finishing: Boolean) {
        super.onPause(finishing)

        activity.closeContextMenu()
    }

    /**
     * The state is stored under the enum name of the current filter type, for example "MISSED", so
     * each tab keeps its own scroll position.
     */
    private fun saveLayoutState() {
        val filterType = presenter.filter.type.name

        save(filterType, mLinearLayoutManager.onSaveInstanceState())
    }

    private fun restoreLayoutState() {
        val filterType = presenter.filter.type.name

        // After a saved state is found, its slot is overwritten with null, so a state is applied
        // only on the first data change after returning to that filter.
        val savedState = restore(filterType)
        if (savedState != null) {
            save(filterType, null)
            mLinearLayoutManager.onRestoreInstanceState(savedState as Parcelable)
        }
    }


    override fun getTitle(): String? {
        return presenter.title
    }


    /**
     * The adapter is cleared and fully refreshed, then the new list is inserted as one range; for
     * 12 groups this calls notifyItemRangeInserted(0, 12). Position is restored after the items
     * are set, so it refers to the new list, and the empty view and the list are shown in opposite
     * states.
     */
    private fun handleDataSetChanged() {
        mAdapter.clearItems()
        mAdapter.notifyDataSetChanged()
        mAdapter.setItems(presenter.mGroupedList)
        mAdapter.notifyItemRangeInserted(0, presenter.mGroupedList.size)

        restoreLayoutState()
        mEmptyView.setVisible(presenter.isListEmpty())
        mRecyclerView.setVisible(!presenter.isListEmpty())

        invalidateMenu()
    }


    /**
     * The chooser is checked against installed handlers first. If none can handle it, the call
     * only logs a warning, and the read-permission flag lets the chosen player open the content
     * Uri.
     */
    private fun showPlayRecordActivity(recordFileUri: Uri) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(recordFileUri, "audio/*")
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val chooserTitle = getString(R.string.tIntentChooserTitle)
        val chooser = Intent.createChooser(intent, chooserTitle)

        if (!AndroidUtils.canHandleIntent(chooser, getActivity())) {
            Log.w(TAG, "Can't handle intent " + chooser)
            return
        }

        getActivity().startActivity(chooser)
    }

    /**
     * Shares the recording as an audio stream with a subject and an optional message text, which
     * may be null.
     */
    private fun showShareRecordActivity(recordFileUri: Uri, message: String?) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.setType("audio/*").putExtra(Intent.EXTRA_STREAM, recordFileUri)
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.tCallRecordingShareSubject))
        intent.putExtra(Intent.EXTRA_TEXT, message)

        val chooserTitle = getString(R.string.tCallRecordingShareChooserTitle)
        val chooser = Intent.createChooser(intent, chooserTitle)

        if (!AndroidUtils.canHandleIntent(chooser, getActivity())) {
            Log.w(TAG, "Can't handle intent " + chooser)
            return
        }

        getActivity().startActivity(chooser)
    }

    override fun createDialog(dialogId: Int, data: Bundle?): Dialog? {
        // Yes passes the stored position back, or -1 if the bundle is missing. No and cancel
        // dismiss the dialog without calling the presenter.
        if(dialogId === DIALOG_DELETE_CALL_RECORD_CONFIRMATION) {
            return AlertDialog.Builder(getActivity())
                .setMessage(R.string.tAreYouSureToDeleteCallRecording)
                .setPositiveButton(R.string.tYes,
                    object : DialogInterface.OnClickListener {
                        override fun onClick(di: DialogInterface, i: Int) {
                            val presenter: CallLogAbstractPresenter = getPresenter()
                            presenter.onDeleteCallRecordConfirmed(data?.getInt(KEY_ITEM_POSITION) ?: -1)
                        }
                    })
                .setNegativeButton(R.string.tNo, null)
                .setCancelable(true)
                .create()
        }

        return super.createDialog(dialogId, data)
    }

    override fun createDialogForResult(whichScreen: IScreenEnum, data: Bundle): ScreenHolderDialog? {
        // The contact picker opens full screen with no title and the caller's bundle; any other
        // screen is passed to super.
        if (whichScreen === EScreenList.CONTACT_PICKER) {
            return ScreenHolderDialog.builder(getActivity())
                .screen(EScreenList.CONTACT_PICKER)
                .style(ScreenHolderDialog.STYLE_FULL_SCREEN)
                .showTitle(false)
                .bundle(data)
                .build()
        }

        return super.createDialogForResult(whichScreen, data)
    }

    private fun setupTabs() {
        // When tabs are hidden, no tabs or listener are added; updateSelectedTab then does nothing
        // because it checks the same flag.
        if (!presenter.isTabsVisible()) {
            mTabLayout.setVisible(false)
            return
        }

        // Old tabs and listeners are cleared first so that a repeated setup does not duplicate
        // them.
        mTabLayout.removeAllTabs()
        mTabLayout.clearOnTabSelectedListeners()
        // Tabs are added unselected and tagged with their FilterType, which later lookups compare
        // by identity; the CONFERENCE tab exists only when the presenter allows it.
        mTabLayout.addTab(mTabLayout.newTab().setText(FilterType.ALL.nameResId).setTag(FilterType.ALL), false)
        mTabLayout.addTab(mTabLayout.newTab().setText(FilterType.MISSED.nameResId).setTag(FilterType.MISSED), false)
        if (presenter.isConferenceTabVisible) {
            mTabLayout.addTab(mTabLayout.newTab().setText(FilterType.CONFERENCE.nameResId).setTag(FilterType.CONFERENCE), false)
        }

        branding.colorTabLayout(mTabLayout)

        // Selects the initial tab before the listener is added, so setup does not trigger a filter
        // change or a layout save.
        updateSelectedTab()

        mTabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                val callLogFilterType = tab.getTag()
                if (callLogFilterType != null) {
                    // Stops scrolling so the saved position is final, then saves it under the old
                    // filter type before the filter changes.
                    mRecyclerView.stopScroll()
                    saveLayoutState()
                    presenter.filter = presenter.filter.copyWithType(callLogFilterType as CallLogFilter.FilterType)
                    if (presenter.isInTabletMode()) {
                        notifyDetailsFilterChanged()
                    }
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}

            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
    }

    /**
     * Sends the current filter type to the details screen in tablet mode, under the key
     * "FILTER_CALL_TYPE".
     */
    private fun notifyDetailsFilterChanged() {
        val bundle = Bundle()
        bundle.putSerializable("FILTER_CALL_TYPE", presenter.filter.type)
        sendMessage(bundle, EScreenList.CALL_LOG_DETAILS)
    }

    /**
     * Selects the tab whose tag is the presenter's current filter type; if no tab matches, the
     * selection is left as it is. When this runs from the UPDATE_SELECTED_TAB event, the listener
     * is attached, so selecting a different tab runs onTabSelected.
     */
    private fun updateSelectedTab() {
        if (presenter.isTabsVisible()) {
            val tabCount: Int = mTabLayout.getTabCount()
            for (i in 0 until tabCount) {
                val tab = mTabLayout.getTabAt(i)
                if (tab != null) {
                    if (tab.getTag() === presenter.filter.type) {
                        tab.select()
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Bundle keys shared by onSaveState, doRestoreState, the delete dialog's bundle and
         * createDialog.
         */
        const val KEY_LINEAR_LAYOUT_MANAGER_STATE = "KEY_LINEAR_LAYOUT_MANAGER_STATE"
        const val KEY_ITEM_POSITION = "KEY_ITEM_POSITION"
    }
}
