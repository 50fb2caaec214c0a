/*
 * Shows the friends tab: a fast-scroll list fed by the presenter's data provider, with presenter
 * events turned into adapter updates, navigation, dialogs and toasts. The screen subscribes to the
 * presenter in onStart and unsubscribes in onStop, where it also saves the first visible row so
 * that onCreate can scroll back to it. A tap or long tap first sets the presenter's active item
 * position, and the later details, edit, delete and IM actions work on that item. In tablet mode
 * the list is single-select, long taps do nothing, and contact editing opens in a full-screen
 * dialog instead of a new screen. Search messages from the contacts root screen set the search
 * state, which hides the add button while search is open.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import android.app.Dialog
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.customelements.internal.views.indexer.FastScrollerRecyclerView
import com.lanvino.common.ui.setVisible
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.branding.ColorFloatingActionButton
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.lists.recycler.AbstractMultiSelectRecyclerAdapter
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemLongClickListener
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.uireusable.PatchedLinearLayoutManager
import com.lanvino.common.uireusable.onMenuItemClickWithCatch
import com.lanvino.common.uireusable.adapters.FriendAdapter
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider
import com.lanvino.common.uireusable.datatypes.IPersonListItem
import com.lanvino.common.util.GlobalConstants
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.ContactEditPresenter
import com.lanvino.voip.ui.main.dialer.MultiStateViewHelper
import com.lanvino.voip.ui.main.misc.EScreenList
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.kennyc.view.MultiStateView

@Layout(R.layout.friend_tab_screen_layout)
class FriendTabScreen<Presenter: FriendTabPresenter> : AbstractScreen<Presenter>() {

    private val TAG = "FriendTabScreen"

    /**
     * Dialog ids are passed to showDialog and matched again in createDialog, so each id must stay
     * distinct.
     */
    private val SURE_DELETE_DIALOG_ID = 1
    private val CONTACT_EDIT_OVERLAY = 13500418

    protected lateinit var mAdapter : FriendAdapter
    protected lateinit var mPersonsList : FastScrollerRecyclerView
    /**
     * One listener instance serves both taps and long taps and is attached to each adapter in
     * reloadDataScreen.
     */
    private val mPersonItemClickListener = PersonOnClickListener()
    /**
     * Filled in by view injection, so every use goes through a null-safe call.
     */
    @InjectView(R.id.friend_list_add_button)
    @Clickable
    @ColorFloatingActionButton(ESetting.ColorBrandDefault)
    private var mAddButton : FloatingActionButton? = null
    private lateinit var mMultiStateHelper: MultiStateViewHelper
    /**
     * Row view from the last tap or long tap; showOptionsDialog anchors its popup to it and shows
     * nothing while it is null.
     */
    var mActiveItemView : View? = null
    val FRIEND_TAB_LAYOUT_INDEX = "FRIEND_TAB_LAYOUT_INDEX"
    protected lateinit var mLinearLayoutManager: PatchedLinearLayoutManager
    private var searchViewOpen = false

    override fun getPresenterClass(): Class<Presenter> {
        // The cast is unchecked, so this always hands back the FriendTabPresenter class, whatever
        // Presenter is bound to.
        return FriendTabPresenter::class.java as Class<Presenter>
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        // Events of any other enum type are ignored.
        if (event.type is FriendTabPresenter.Events) {
            val type = event.type as FriendTabPresenter.Events
            Log.i(TAG, "Presenter Event: " + type.name)
            when (type) {
                FriendTabPresenter.Events.SETUP_VISIBILITY -> setVisibilities()
                FriendTabPresenter.Events.LIST_UPDATED -> mAdapter.notifyDataChanged()
                FriendTabPresenter.Events.ITEM_UPDATED -> run {
                    // The event data must be the adapter position as an Int; any other type makes
                    // the cast throw.
                    val updatedItem = event.data as Int
                    mAdapter.notifyItemChanged(updatedItem)
                }
                FriendTabPresenter.Events.REMOVED_ACTIVE_ITEM -> run {
                    val removedItem = event.data as Int
                    mAdapter.notifyItemRemoved(removedItem)
                }
                FriendTabPresenter.Events.SHOW_DETAILS_SCREEN -> run {
                    val bundle = event.data as Bundle
                    coordinator.flow(bundle).goTo(EScreenList.CONTACT_DISPLAY)
                }
                FriendTabPresenter.Events.SHOW_CONTACT_EDIT_SCREEN -> goToContactEditScreen(event.data as Bundle)
                FriendTabPresenter.Events.SHOW_IM_CONVERSATION -> coordinator.flow(event.data as Bundle).goTo(EScreenList.CONVERSATION)
                FriendTabPresenter.Events.SHOW_TOAST -> toastShort(event.data as String)
            }
        }
    }

    /**
     * In tablet mode the bundle goes to createDialog through CONTACT_EDIT_OVERLAY, which hosts the
     * same CONTACT_EDIT screen in a full-screen dialog.
     */
    fun goToContactEditScreen(bundle: Bundle) {
        if (isInTabletMode) {
            showDialog(CONTACT_EDIT_OVERLAY, bundle)
        } else {
            coordinator.flow(bundle).goTo(EScreenList.CONTACT_EDIT)
        }
    }

    /**
     * The provider is set before the adapter is attached, so the list never binds to an adapter
     * without data; the presence matcher is set only after the data notification.
     */
    fun reloadDataScreen() {
        setDataProvider()
        mPersonsList.setAdapter(mAdapter)
        mAdapter.setOnItemClickListener(mPersonItemClickListener)
        mAdapter.setOnItemLongClickListener(mPersonItemClickListener)
        mAdapter.notifyDataChanged()
        mAdapter.setPresenceMatcher(presenter.presenceMatcher)
    }

    private fun setDataProvider() {
        // Unchecked cast: the presenter's provider is assumed to supply IPersonListItem entries.
        mAdapter.setDataProvider(presenter.dataProvider as ISimpleDataProvider<IPersonListItem>)
    }

    override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState)
        presenter.subscribe(this)
    }

    /**
     * Stores the adapter position of the top visible row, for example 12 when row 12 is at the
     * top; an empty list gives RecyclerView.NO_POSITION, which is -1.
     */
    fun saveLayoutState(isScreenFinishing: Boolean) {
        save(FRIEND_TAB_LAYOUT_INDEX, mLinearLayoutManager.findFirstVisibleItemPosition())
    }

    fun restoreLayoutState() {
        // With nothing saved, the list keeps its default position at the top.
        if (restore(FRIEND_TAB_LAYOUT_INDEX) != null)
            mLinearLayoutManager.scrollToPosition(restore(FRIEND_TAB_LAYOUT_INDEX) as Int)
    }

    /**
     * The position is saved before unsubscribing, while the layout manager still holds the current
     * rows.
     */
    override fun onStop(screenFinishing: Boolean) {
        super.onStop(screenFinishing)
        saveLayoutState(screenFinishing)
        presenter.unsubscribe()
    }

    override fun getTitle(): String {
        return getString(R.string.tFriends)
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // Order matters: the helper supplies the recycler view, the layout manager is set before
        // the adapter, and the adapter must exist before reloadDataScreen uses it. The saved
        // position is restored last, once the adapter is attached.
        mMultiStateHelper = MultiStateViewHelper(layout, activity)
        mPersonsList = mMultiStateHelper.fastScrollerRecyclerView
        mLinearLayoutManager = PatchedLinearLayoutManager(activity)
        mPersonsList.setLayoutManager(mLinearLayoutManager)
        initAdapter()
        presenter.setupDataProviderSubscription()
        reloadDataScreen()
        restoreLayoutState()
    }

    private fun initAdapter() {
        mAdapter = FriendAdapter(mPersonsList)
        // With single selection, tablet mode keeps at most one row marked at a time.
        if (isInTabletMode) {
            mAdapter.setSelectionMode(AbstractMultiSelectRecyclerAdapter.SelectionMode.Single)
        }
    }

    override fun onResume() {
        super.onResume()
        setVisibilities()
    }

    /**
     * Loading wins over empty: if the provider reports both, the loading state and loading text
     * are shown.
     */
    fun setVisibilities() {
        if(searchViewOpen) {
            mAddButton?.setVisible(false)
        } else {
            mAddButton?.setVisible( true)
        }

        if (presenter.isDataProviderLoading) {
            mMultiStateHelper.multiStateView.viewState = MultiStateView.VIEW_STATE_LOADING
            mMultiStateHelper.noDataView.text = presenter.loadingString
        } else if (presenter.isDataProviderEmpty) {
            mMultiStateHelper.multiStateView.viewState = MultiStateView.VIEW_STATE_EMPTY
            mMultiStateHelper.noDataView.text = presenter.errorDataString
        } else {
            mMultiStateHelper.multiStateView.viewState = MultiStateView.VIEW_STATE_CONTENT
        }
        // The letter index appears only above 10 entries: 11 shows it, while 10 hides it.
        if (mMultiStateHelper.fastScrollerRecyclerView.alphabetStringSize > 10) {
            mMultiStateHelper.fastScrollerRecyclerView.setAlphabetIndexerVisibility(true)
        } else {
            mMultiStateHelper.fastScrollerRecyclerView.setAlphabetIndexerVisibility(false)
        }

        // Lets the options menu be rebuilt to match the new state.
        invalidateMenu()
    }

    override fun onClick(v: View) {
        super.onClick(v)
        when(v.getId()) {
            R.id.friend_list_add_button -> handleAddPerson()
        }
    }

    /**
     * Ids this screen does not own fall through to the base class.
     */
    override fun createDialog(id: Int, data: Bundle?): Dialog? {
        if (id == CONTACT_EDIT_OVERLAY) {
            return ScreenHolderDialog.builder(activity).screen(EScreenList.CONTACT_EDIT)
                .style(ScreenHolderDialog.STYLE_FULL_SCREEN).bundle(data).build()
        }
        // The dialog cannot be cancelled, so the user has to answer; Yes deletes the presenter's
        // active item, and No only closes the dialog.
        if (id == SURE_DELETE_DIALOG_ID) {
            return AlertDialog.Builder(activity)
                .setMessage(R.string.tAreYouSureDialog)
                .setCancelable(false)
                .setPositiveButton(R.string.tYes) { _, _ ->
                    presenter.deleteActiveItem()
                }
                .setNegativeButton(R.string.tNo) { _, _ -> }
                .create()
        }
        return super.createDialog(id, data)
    }

    private fun showOptionsDialog() {
        mActiveItemView?.let {
            // The popup opens below the row, centred on it.
            val popup = PopupMenu(activity, it, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
            popup.inflate(R.menu.friend_list_operations)
            val menu = popup.menu
            // The SMS entry is removed after every inflate, so it never appears in this menu.
            menu.removeItem(R.id.contact_option_sms)

            // Every option acts on the active item that the long tap set just before.
            popup.onMenuItemClickWithCatch { item ->
                run {
                    when (item.itemId) {
                        R.id.contact_option_view -> presenter.showDetailsScreen()
                        R.id.contact_option_edit -> presenter.viewEditScreen()
                        R.id.contact_option_delete -> handleDeleteDialog()
                        R.id.contact_option_im -> {
                            // If the presenter reports that no IM can be sent for the active item,
                            // a long toast is shown instead.
                            if (presenter.canSendImActiveItem()) {
                                presenter.sendIm()
                            } else {
                                toastLong(getString(R.string.tNoAccountActive))
                            }
                        }
                    }
                }
            }
            showPopupMenu(popup)
        }
    }

    private fun handleDeleteDialog() {
        showDialog(SURE_DELETE_DIALOG_ID)
    }

    /**
     * The bundle asks the edit screen to add a new contact of the CONTACTS type, and it follows
     * the same tablet or phone routing as editing.
     */
    fun handleAddPerson() {
        val intent = Bundle()
        intent.putString(ContactEditPresenter.KEY_SCREEN_ACTION, ContactEditPresenter.ACTION_ADD)
        intent.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.CONTACTS)
        goToContactEditScreen(intent)
    }

    override fun onNewMessage(data: Bundle, from: IScreenEnum) {
        super.onNewMessage(data, from)

        // Messages from other screens get only the base class handling.
        if (from == EScreenList.CONTACT_ROOT_SCREEN) {
            // A non-empty value starts a search; an empty value only marks the search view as
            // open.
            if(data.containsKey("SEARCH_VALUE_KEY")) {
                if (!TextUtils.isEmpty(data.get("SEARCH_VALUE_KEY") as String)) {
                    presenter.initSearch(data.get("SEARCH_VALUE_KEY") as String)
                }
                searchViewOpen = true
            }

            // Closing runs an empty search, which resets the list, and brings the add button back.
            if (data.containsKey("SEARCH_CLOSE_KEY")) {
                presenter.initSearch("")
                searchViewOpen = false
            }
            if (data.containsKey("SEARCH_CLEAR_KEY")) {

            }
            // Runs after every message from the root screen, so the add button and list state
            // follow the search state.
            setVisibilities()
        }
    }


    private inner class PersonOnClickListener : OnRecyclerItemClickListener, OnRecyclerItemLongClickListener {
        /**
         * The active position is set before asking for details, so the presenter opens the tapped
         * contact.
         */
        override fun onItemClick(v: View, position: Int) {
            presenter.setActiveItemPosition(position)
            mActiveItemView = v
            presenter.showDetailsScreen()
        }

        override fun onItemLongClick(v: View, position: Int) {
            // In tablet mode long taps are ignored and no options menu opens.
            if (!isInTabletMode) {
                presenter.setActiveItemPosition(position)
                mActiveItemView = v
                showOptionsDialog()
            }
        }
    }

}
