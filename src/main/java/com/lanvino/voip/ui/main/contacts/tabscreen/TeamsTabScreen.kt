/*
 * Shows the presenter's team contacts in a fast-scrolling list, or a text view instead when the
 * presenter's textVisible stream emits true. onCreate builds the adapter over the presenter's
 * cached list, data stream and selection state, and restores the saved scroll position. onStart
 * subscribes the presenter and the streams, and reselects a buddy saved in the bundle; onStop
 * unsubscribes the presenter. Search messages from the contact root screen drive presenter.search
 * and whether the alphabetic indexer is shown. Taps open buddy details, while long presses on
 * non-tablet layouts open a popup offering IM or details.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.PopupMenu

import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.customelements.internal.views.indexer.FastScrollerRecyclerView
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.rx.subscribeOnStart
import com.lanvino.common.ui.setVisible
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.uireusable.PatchedLinearLayoutManager
import com.lanvino.common.uireusable.onMenuItemClickWithCatch
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.dialer.MultiStateViewHelper
import com.lanvino.voip.ui.main.misc.EScreenList

@Layout(R.layout.teams_tab_screen_layout)
internal class TeamsTabScreen : AbstractScreen<TeamsTabPresenter>(),
                                ICareAboutOnlineFilter {
    private val TAG = "TeamsTabScreen"
    /**
     * Bundle key for the layout manager's scroll state, written in onSaveState and read back in
     * onCreate.
     */
    private val KEY_LAYOUT_MANAGER_STATE = "KEY_LAYOUT_MANAGER_STATE"

    @InjectView(R.id.teams_text_view)
    private lateinit var textView: TextView
    @InjectView(R.id.teams_recycler)
    private lateinit var recyclerView: FastScrollerRecyclerView

    private lateinit var mAdapter: TeamsTabAdapter
    /**
     * True while the contact root screen's search is open; updateIndexerVisibility reads it to
     * hide the indexer during search.
     */
    private var isSearchViewOpen: Boolean = false

    private val branding: Branding
        get() = BriaGraph.branding

    /**
     * Recomputes indexer visibility right after the flag changes, so the indexer follows search
     * open and close at once.
     */
    private fun setSearchViewOpen(isOpen: Boolean) {
        isSearchViewOpen = isOpen
        updateIndexerVisibility()
    }

    override fun getPresenterClass(): Class<TeamsTabPresenter> = TeamsTabPresenter::class.java

    override fun getTitle(): String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        MultiStateViewHelper.setBriaTheme(this.recyclerView)
        // The adapter shares the presenter's list, stream and selection objects, so selection
        // changes made through the presenter show up after a rebind.
        mAdapter = TeamsTabAdapter(
            cachedData = presenter.listData,
            dataFlowable = presenter.data,
            selectionData = presenter.selectionData,
            isTabletMode = isInTabletMode,
            itemClicked = this::itemClicked,
            itemLongClicked = this::itemLongClicked,
            branding = branding
        )
        recyclerView.layoutManager = PatchedLinearLayoutManager(activity)
        recyclerView.adapter = mAdapter
        // The layout manager is set first so it can restore state; on first creation there is no
        // bundle and null is passed.
        recyclerView.layoutManager?.onRestoreInstanceState(savedInstanceState?.getParcelable(KEY_LAYOUT_MANAGER_STATE))
    }

    override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState)
        // The presenter is subscribed before the view starts observing its streams.
        presenter.subscribe(this)
        // True shows the text and hides the list, false does the reverse, and the indexer is
        // re-evaluated on each emission.
        presenter.textVisible.subscribeOnStart(mStartStopDisposables!!) {
			textView.setVisible(it)
			recyclerView.setVisible(!it)
            updateIndexerVisibility()
		}
        // The adapter's subscriptions go into the same start/stop disposable container as
        // textVisible.
        mAdapter.onStart(mStartStopDisposables!!)
        // When the bundle holds a buddy id that resolves to an XmppBuddy, its key becomes the
        // selection and the list scrolls to the first item with that key.
        if (savedInstanceState != null && savedInstanceState.containsKey(
                "KEY_BUDDY_ID")) {
            (BriaGraph.buddies.getBuddyByNewKey(savedInstanceState.getString(
                "KEY_BUDDY_ID", "")) as? XmppBuddy)?.also { xmppBuddy ->
                presenter.selectionData.selectedBuddy = xmppBuddy.getKey()
                var targetPosition =
                    presenter.listData.getItems().indexOfFirst { it.buddyKey == xmppBuddy.getKey() }
                this.recyclerView.layoutManager?.scrollToPosition(targetPosition)
                // Rebinds every row so the restored selection is drawn.
                mAdapter.notifyDataSetChanged()
            }
        }
    }

    private fun updateIndexerVisibility() {
        // Example: 11 sections with search closed shows the indexer, while 10 sections, or any
        // count with search open, hides it.
        val showAlphabeticIndexer = !isSearchViewOpen && (presenter.listData.sections.sections.size > 10)
        recyclerView.setAlphabetIndexerVisibility(showAlphabeticIndexer)
    }

    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)
        presenter.unsubscribe()
    }

    override fun onSaveState(stateBundle: Bundle) {
        super.onSaveState(stateBundle)
        stateBundle.putParcelable(KEY_LAYOUT_MANAGER_STATE,
            recyclerView.layoutManager?.onSaveInstanceState())
    }

    private fun showOptionsDialog(anchor: View, xmppBuddy: XmppBuddy) {
        // The popup is anchored to the long-pressed row.
        val menu = PopupMenu(activity, anchor, Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM)
        menu.inflate(R.menu.teams_contact_list_operations)
        menu.onMenuItemClickWithCatch { item ->
            when (item.itemId) {
                R.id.contact_option_im -> showImScreen(xmppBuddy)
                R.id.contact_option_view -> showDetailsScreen(xmppBuddy)
            }
        }

        showPopupMenu(menu)
    }

    override fun onPresenterEvent(event: PresenterEvent) {

    }

    override fun onNewMessage(message: Bundle, sender: IScreenEnum) {
        super.onNewMessage(message, sender)
        // Only messages from the contact root screen are handled. Each key is checked on its own,
        // so one bundle can trigger several branches.
        if (sender != EScreenList.CONTACT_ROOT_SCREEN) return
        if (message.containsKey("SEARCH_VALUE_KEY")) {
            setSearchViewOpen(true)
            presenter.search(message.get("SEARCH_VALUE_KEY") as String)
        }
        if (message.containsKey("SEARCH_CLOSE_KEY")) {
            // Closing search clears the query and lets the indexer show again.
            setSearchViewOpen(false)
            presenter.search("")
        }
        if (message.containsKey("SEARCH_CLEAR_KEY")) {
            // Clearing empties the query but keeps search open, so the indexer stays hidden.
            setSearchViewOpen(true)
            presenter.search("")
        }
    }

    /**
     * Online-filter state is held by the presenter; this screen only forwards it.
     */
    override fun getBuddyAvailability(): BuddyAvailability {
        return presenter.buddyAvailability
    }

    override fun setBuddyAvailability(buddyAvailability: BuddyAvailability) {
        presenter.buddyAvailabilityChanged(buddyAvailability)
    }

    private fun itemClicked(item: TeamsTabPresenter.Item) {
        showDetailsScreen(item.buddy)
    }

    private fun itemLongClicked(item: TeamsTabPresenter.Item, view: View) {
        // On tablet layouts a long press does nothing.
        if (!isInTabletMode) {
            val listener = PopupMenu.OnMenuItemClickListener {
                when (it.itemId) {
                    R.id.contact_option_im -> showImScreen(item.buddy)
                    R.id.contact_option_view -> showDetailsScreen(item.buddy)
                }
                true
            }
            showOptionsDialog(view, item.buddy)
        }
    }

    private fun showDetailsScreen(buddy: XmppBuddy) {
        val bundle = Bundle()
        // The details screen receives buddy.uniqueIdentifier under KEY_BUDDY_ID.
        bundle.putString("KEY_BUDDY_ID", buddy.uniqueIdentifier)
        coordinator.flow(bundle).goTo(EScreenList.XMPP_BUDDY_DISPLAY)
    }

    private fun showImScreen(buddy: XmppBuddy) {
        val data = Bundle()
        data.putInt("CONVERSATION_TYPE", ChatType.XMPP.typeId)
        // Opens an XMPP conversation with a one-element BUDDY_IDS list holding the buddy's key
        // from BuddyKeyUtils.
        data.putStringArrayList(
            "BUDDY_IDS", arrayListOf(BuddyKeyUtils.getNewBuddyKey(buddy))
        )
        coordinator.flow(data).goTo(EScreenList.CONVERSATION)
    }
}
