/*
 * Lists conversations under tabs that filter the list to people (IM), SMS or rooms, with a search
 * view and a floating action button that either opens a picker or expands into join and create
 * room buttons. Selecting a tab writes the filter into the presenter, which fills the data
 * provider shared with the adapter and reports back through onPresenterEvent. Picker and
 * account-select screens are opened for a result, and their answers arrive in onNewMessage or
 * onNewMessageObject, which build a bundle and hand it to the coordinator to open a conversation.
 * The lifecycle sets a fixed order: onCreate builds the adapter and tabs, onStart subscribes the
 * presenter and restores scroll, onResume attaches FAB click streams that onPause clears, and
 * onStop saves scroll and unsubscribes.
 */
package com.lanvino.voip.ui.main.im

import android.Manifest
import android.animation.Animator
import android.app.Dialog
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Parcelable
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.lanvino.common.controller.im.chatroom.ChatRoomApiImpl
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.customelements.internal.AnimationUtils
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.permission.PermissionRequestCode.CP_PERMISSION_ADD_CONTACT_FROM_CONVERSATIONS_LIST
import com.lanvino.common.rx.subscribeOnStart
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.branding.ColorFloatingActionButton
import com.lanvino.common.uiframework.branding.ColorTabLayout
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.lists.recycler.AbstractMultiSelectRecyclerAdapter
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemLongClickListener
import com.lanvino.common.uiframework.lists.recycler.ScrollLinearLayoutManager
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.uireusable.CustomSearchView
import com.lanvino.common.uireusable.onMenuItemClickWithCatch
import com.lanvino.common.uireusable.adapters.ConversationListAdapter
import com.lanvino.common.uireusable.datatypes.ConversationListItemData
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.im.Participant
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.im.ConversationListDataProvider.FilterType
import com.lanvino.voip.ui.main.im.ConversationListPresenter.Events
import com.lanvino.voip.ui.main.im.chatroom.join.JoinRoomScreen
import com.lanvino.voip.ui.main.misc.EScreenList
import com.lanvino.voip.ui.main.settings.accountselect.AccountSelectScreen
import com.lanvino.voip.ui.shared.pickers.BuddyPickerScreen
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.jakewharton.rxbinding2.view.RxView

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.Flowables
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList
import java.util.concurrent.TimeUnit

@Layout(R.layout.conversation_list_screen)
@Menu(R.menu.conversation_list_menu)
class ConversationListScreen<Presenter : ConversationListPresenter> : AbstractScreen<Presenter>() {

    /**
     * Holds the FAB click subscriptions made in onResume and the timer that re-enables the toolbar
     * "new" item. onPause only clears it, so it can take new subscriptions on the next resume.
     * onDestroy disposes it, after which it accepts none.
     */
    private val disposables = CompositeDisposable()

    @InjectView(R.id.conversation_list_screen_recycler_view) private lateinit var mRecyclerList: RecyclerView
    /**
     * In the rooms filter this button toggles the join and create menu. In the IM and SMS filters
     * it opens a picker, as chosen in newImAction.
     */
    @Clickable @ColorFloatingActionButton(ESetting.ColorBrandDefault) @InjectView(R.id.conversation_list_new_fab) private lateinit var mNewConversationFab: FloatingActionButton
    /**
     * Hidden until showFabMenu slides it up. A click runs only when presenter.canCreateChatRoom()
     * allows it.
     */
    @Clickable @ColorFloatingActionButton(ESetting.ColorBrandDefault) @InjectView(R.id.conversation_list_join_room) private lateinit var mJoinRoomFab: FloatingActionButton
    @InjectView(R.id.conversation_list_join_desc) private lateinit var mJoinDesc: TextView
    @Clickable @ColorFloatingActionButton(ESetting.ColorBrandDefault) @InjectView(R.id.conversation_list_create_room) private lateinit var mCreateRoomFab: FloatingActionButton
    @InjectView(R.id.conversation_list_create_desc) private lateinit var mCreateDesc: TextView
    /**
     * Covers the list while the FAB menu is expanded. A click on it goes through onClick and
     * collapses the menu.
     */
    @Clickable @InjectView(R.id.conversation_list_fab_overlay) private lateinit var mFabOverlay: ImageView
    /**
     * Enabled only when the presenter's session type is chat room; see updateSwipeToRefreshLayout.
     */
    @InjectView(R.id.conversation_list_screen_swipe_refresh) lateinit var mSwipeRefreshLayout: SwipeRefreshLayout
    @InjectView(R.id.conversation_list_screen_list_info) private lateinit var mListInfo: TextView
    @InjectView(R.id.conversation_list_search_view) private lateinit var mSearchView: CustomSearchView
    /**
     * Its tabs carry a FilterType tag set in setupTabs, and tabListener, getTabByFilterType and
     * the search view all depend on that tag.
     */
    @InjectView(R.id.conversation_list_screen_tabs) @ColorTabLayout private lateinit var tabWidget: TabLayout

    private lateinit var mAdapter: ConversationListAdapter
    private lateinit var mLayoutManager: ScrollLinearLayoutManager
    /**
     * True while the join and create FABs are expanded. hideFabMenu returns at once when it is
     * false, and onBackPressed uses it to decide whether to consume the back press.
     */
    private var mFabMenuVisible: Boolean = false
    /**
     * Debounces the toolbar "new" item. A click sets it false and a 500 ms timer sets it true
     * again. onPause sets it true directly because clearing disposables there can cancel the timer
     * before it fires, which would otherwise leave the item dead.
     */
    private var mNewConversationEnabled = true
    /**
     * The pending picked-buddies navigation. handlePickedBuddies disposes it before replacing it,
     * and onStop disposes it, so a late group-chat result cannot navigate after the screen has
     * stopped.
     */
    private var mHandlePickedBuddiesDisposable: Disposable? = null
    private val branding: Branding
        get() = BriaGraph.branding

    override fun getPresenterClass(): Class<Presenter> {
        // The unchecked cast returns the base presenter class whatever type argument this screen
        // is created with.
        return ConversationListPresenter::class.java as Class<Presenter>
    }

    /**
     * Attached only at the end of setupTabs and removed at its start, so tabs built or selected
     * there do not reach it. It does fire for user taps and for the tab.select() calls in
     * handleBudleNavigation and onNewMessage.
     */
    val tabListener: TabLayout.OnTabSelectedListener = object : TabLayout.OnTabSelectedListener {
        override fun onTabSelected(tab: TabLayout.Tab) {
            // The tag is set to a FilterType in setupTabs. A tab without one is only reported, and
            // the presenter keeps its old filter.
            val type = tab.tag as FilterType?
            if (type == null) {
                CrashInDebug.with(TAG, "Filter type is null.")
                return
            }
            when (type) {
                // The join and create buttons belong to the rooms tab only, so moving to IM or SMS
                // collapses them. Staying on rooms leaves the menu as it is.
                FilterType.IM, FilterType.SMS -> hideFabMenu()
                FilterType.CHAT_ROOM -> {
                }
                else -> CrashInDebug.with(TAG, "Unexpected filter type: $type")
            }

            // The filter must be stored first, because both calls below read presenter state
            // derived from it: isSessionTypeChatRoom and currentFilterType.
            presenter.currentFilterType = type
            updateSwipeToRefreshLayout()
            updateNewConversationFab()
        }

        override fun onTabUnselected(tab: TabLayout.Tab) {

        }

        override fun onTabReselected(tab: TabLayout.Tab) {

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A saved state carrying the shortcut key opens the buddy picker straight away, with no
        // opaque payload.
        if (savedInstanceState != null && savedInstanceState.containsKey("FAST_SHORTCUT_ACTION_MESSAGE")) {
            showBuddyPicker(null)
        }

        Log.d(TAG, "toolbar is null: " + (mToolbar == null))

        mAdapter = ConversationListAdapter(R.layout.conversation_list_item, BriaGraph.settings)
        // The adapter reads rows from the same data provider the presenter fills, so presenter
        // updates only need notifyDataChanged.
        mAdapter!!.setDataProvider(presenter.dataProvider)
        mAdapter!!.setOnItemClickListener(OnItemClickListener())
        mAdapter!!.setOnItemLongClickListener(OnItemLongClickListener())
        // On tablets one row stays selected. onNewMessage sets or clears that selection from
        // CONVERSATION messages, and onRestoreState may clear it.
        if (isInTabletMode) {
            mAdapter!!.setSelectionMode(AbstractMultiSelectRecyclerAdapter.SelectionMode.Single)
        }
        mLayoutManager = ScrollLinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        mRecyclerList!!.adapter = mAdapter
        mRecyclerList!!.layoutManager = mLayoutManager
        mRecyclerList!!.setHasFixedSize(true)
        mRecyclerList!!.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Every scroll reports the last visible position to the presenter, which keeps its
                // own record of it.
                val lastVisibleItem = mLayoutManager!!.findLastVisibleItemPosition()
                presenter.updateLastVisibleItem(lastVisibleItem)
            }
        })

        // These three steps read presenter.currentFilterType, so the FAB and the tabs match the
        // stored filter before the list is loaded.
        updateNewConversationFab()
        setupTabs()
        presenter.updateConversations()
        val searchString = presenter.activeSearchString
        // A search left active in the presenter reopens the search view with its text. Opening it
        // also runs onOpened, which hides the tabs.
        if (searchString.isNotEmpty()) {
            mSearchView!!.setSearchString(searchString)
            mSearchView!!.open(true)
        }
        mSearchView!!.setEventHandler(object : CustomSearchView.EventHandler {
            override fun onOpened() {
                // The search view and the tab bar never show together. Opening the search slides
                // the tabs away, and closing it brings them back.
                hideTabWidget()
            }

            override fun onClosed() {
                showTabWidget()
            }

            override fun onClear() {

            }

            override fun searchFor(searchString: String) {
                // Search text is sent to the presenter's room search whatever tab is selected.
                presenter.searchForRooms(searchString)
            }
        })
        mSearchView!!.setDelayedSearchInterval(0)

        // Runs last, after setupTabs has attached tabListener, so a SESSION_TYPE in the bundle can
        // switch the tab through the listener.
        handleBudleNavigation(savedInstanceState)
    }

    /**
     * Handles a bundle delivered to a screen that already exists. It repeats onCreate's shortcut
     * handling and also treats a share request: the whole incoming bundle is wrapped under
     * KEY_OPAQUE_PAYLOAD_BUNDLE, and handlePickedBuddies later copies result.opaquePayload back
     * into the conversation bundle under that same key.
     */
    override fun onNewConfig(newConfig: Bundle?) {
        super.onNewConfig(newConfig)
        if (newConfig != null && newConfig.containsKey("FAST_SHORTCUT_ACTION_MESSAGE")) {
            showBuddyPicker(null)
        }

        if (newConfig != null && newConfig.getBoolean(KEY_SHARE_TEXT, false)) {
            val bundle = Bundle()
            bundle.putBundle("KEY_OPAQUE_PAYLOAD_BUNDLE", newConfig)
            showBuddyPicker(bundle)
        }

        handleBudleNavigation(newConfig)
    }

    /**
     * Switches to the tab for the bundle's SESSION_TYPE. The selection happens only when that tab
     * exists and differs from the current filter, so a hidden tab or the tab already shown changes
     * nothing. The selection fires tabListener, which updates the presenter.
     */
    private fun handleBudleNavigation(handledBundle: Bundle?) {
        if (handledBundle == null) {
            return
        }
        if (handledBundle.containsKey("SESSION_TYPE")) {
            var filterType : FilterType? = handledBundle.getSerializable("SESSION_TYPE") as FilterType?
            if (filterType != null) {
                if (presenter.currentFilterType != filterType) {
                    Log.d(TAG, "Changing tab to $filterType")
                    val tab = getTabByFilterType(filterType)
                    tab?.select()
                }
            }
        }
    }

    /**
     * The presenter must be subscribed before restoreLayoutState and the menu streams, since both
     * read presenter state. A share flag in the saved state reopens the buddy picker with the
     * saved state as its payload.
     */
    override fun onStart(savedInstanceState: Bundle?) {
        Log.d(TAG, "onStart")
        super.onStart(savedInstanceState)
        presenter.subscribe(this)
        restoreLayoutState()
        if (savedInstanceState != null && savedInstanceState.getBoolean(KEY_SHARE_TEXT, false)) {
            val bundle = Bundle()
            bundle.putBundle("KEY_OPAQUE_PAYLOAD_BUNDLE", savedInstanceState)
            showBuddyPicker(bundle)
        }
        updateSwipeToRefreshLayout()

        // The "new" toolbar item shows only on tablets and only when the presenter emits true. On
        // a phone it stays hidden whatever the presenter emits. combineLatest reapplies the value
        // each time the menu flowable emits. Both subscriptions go into mStartStopDisposables.
        Flowables.combineLatest(menuUpdateFlowable, presenter.menuItemNewVisible)
                .subscribeOnStart(mStartStopDisposables) { it ->
                    toolbar!!.menu.findItem(R.id.conversation_list_new).isVisible =
                            isInTabletMode && it.second
                }
        // The search item follows the presenter's visibility stream, which is reapplied on each
        // menu update just like the item above.
        Flowables.combineLatest(getMenuUpdateFlowable(), presenter.menuItemSearchVisible)
                .subscribeOnStart(mStartStopDisposables) { toolbar!!.menu.findItem(R.id.conversation_list_search).isVisible = it.second!! }
    }

    /**
     * Stopping drops any pending buddy navigation and saves scroll state before the presenter is
     * unsubscribed. Only when finishing does it close the search view and detach its handler.
     */
    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)
        mHandlePickedBuddiesDisposable?.dispose()

        saveLayoutState()

        if (finishing) {
            mSearchView!!.close()
            mSearchView!!.setEventHandler(null)
        }
        presenter.unsubscribe()
    }

    override fun onResume() {
        super.onResume()

        // throttleFirst lets through the first click in each 500 ms window on the main thread. For
        // example, taps at 0, 200 and 600 ms run the action at 0 and 600 ms only.
        disposables.add(RxView.clicks(mNewConversationFab)
                .throttleFirst(500, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .subscribe { newImAction() })

        disposables.add(RxView.clicks(mCreateRoomFab)
                .throttleFirst(500, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .subscribe {
                    // The room creation screen opens only when the presenter allows it; otherwise
                    // a "not ready" snack is shown. The menu collapses in both cases.
                    if (presenter.canCreateChatRoom()) {
                        showCreateChatRoomScreen()
                    } else {
                        showSnack(R.string.tServiceNotReady)
                    }
                    hideFabMenu()
                })

        disposables.add(RxView.clicks(mJoinRoomFab)
                .throttleFirst(500, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .subscribe {
                    if (presenter.canCreateChatRoom()) {
                        showScreenForResult(EScreenList.JOIN_CHAT_ROOM_SCREEN)
                    } else {
                        showSnack(R.string.tServiceNotReady)
                    }
                    hideFabMenu()
                })

        // The list and toolbar are refreshed on every resume. The Wi-Fi warning is checked only
        // when registration is Wi-Fi only and there is no Wi-Fi connectivity.
        presenter.updateConversations()
        updateToolbarAndFilter()
        presenter.apply {
            if (isWifiOnlyRegistration && noWiFiConnectivity()) {
                checkWiFiWarning()
            }
        }
        updateNewConversationFab()
    }

    /**
     * On tablets room creation opens as a full-screen dialog over this screen. On phones it opens
     * as a screen for a result, with an empty bundle.
     */
    private fun showCreateChatRoomScreen() {
        if (isInTabletMode) {
            showDialog(CHAT_ROOM_OVERLAY)
        } else {
            showScreenForResult(EScreenList.CHAT_ROOM_CONF_SCREEN, Bundle())
        }
    }

    override fun onDestroy(finishing: Boolean) {
        super.onDestroy(finishing)
        disposables.dispose()
    }

    /**
     * clear() disposes the click streams but keeps the composite usable for the next onResume.
     * dispose() is left to onDestroy.
     */
    override fun onPause(finishing: Boolean) {
        super.onPause(finishing)
        disposables.clear()
        mNewConversationEnabled = true
    }

    override fun onClick(v: View) {
        super.onClick(v)

        // Only the overlay is handled here. The FAB clicks come from the RxView streams added in
        // onResume.
        when(v.id) {
            R.id.conversation_list_fab_overlay -> hideFabMenu()
            else -> {}
        }
    }

    /**
     * Saves the list scroll state under the key for the current filter only. For example, stopping
     * on the SMS tab writes SMS_STATE and leaves any earlier IM_STATE untouched. Nothing is saved
     * when there is no filter.
     */
    protected fun saveLayoutState() {
        val state = mLayoutManager!!.onSaveInstanceState()
        presenter.currentFilterType?.let {
            when (it) {
                FilterType.IM -> save(IM_STATE, state)
                FilterType.SMS -> save(SMS_STATE, state)
                FilterType.CHAT_ROOM -> save(CHAT_ROOMS_STATE, state)
            }
        }
    }

    /**
     * Reads back only the key for the current filter at start. A missing or non-Parcelable entry
     * leaves the scroll position unchanged.
     */
    protected fun restoreLayoutState() {
        val state = presenter.currentFilterType?.let {
            when (it) {
                FilterType.IM -> restore(IM_STATE) as? Parcelable
                FilterType.SMS -> restore(SMS_STATE) as? Parcelable
                FilterType.CHAT_ROOM -> restore(CHAT_ROOMS_STATE) as? Parcelable
            }
        }

        state?.let {
            mLayoutManager!!.onRestoreInstanceState(it)
        }
    }

    override fun getTitle(): String? {
        // Tablets show a fixed messaging title; phones use the presenter's title.
        return if (isInTabletMode) {
            getString(R.string.tMessaging)
        } else presenter.title
    }

    /**
     * Builds the dialogs opened with showDialog. The delete dialog needs a bundle and shows the
     * generic confirmation unless KEY_MESSAGE_ID is given, which only the room delete in
     * showChatOperations sets. It cannot be cancelled, so only Yes or No close it. Yes passes the
     * index, the room flag and the id to presenter.deleteSession.
     */
    override fun createDialog(which: Int, bundle: Bundle?): Dialog? {
        return when (which) {
            CHAT_ROOM_OVERLAY -> ScreenHolderDialog.builder(activity)
                    .screen(EScreenList.CHAT_ROOM_CONF_SCREEN)
                    .style(ScreenHolderDialog.STYLE_FULL_SCREEN)
                    .showTitle(false)
                    .build()

            CONTACT_EDIT_OVERLAY -> ScreenHolderDialog.builder(activity)
                    .screen(EScreenList.CONTACT_EDIT)
                    .style(ScreenHolderDialog.STYLE_FULL_SCREEN)
                    .bundle(bundle)
                    .build()
            DELETE_DIALOG -> {
                val messageId = bundle!!.getInt(KEY_MESSAGE_ID, R.string.tAreYouSureDialog)
                AlertDialog.Builder(activity)
                    .setMessage(messageId)
                    .setCancelable(false)
                    .setPositiveButton(R.string.tYes) { _, _ ->
                        val isChatRoom = bundle.getBoolean(KEY_ITEM_TO_DELETE_IS_CHAT_ROOM)
                        val id = bundle.getLong(KEY_ITEM_TO_DELETE_ID)
                        val index = bundle.getInt(KEY_ITEM_TO_DELETE_INDEX)
                        presenter.deleteSession(index, isChatRoom, id)
                    }
                    .setNegativeButton(R.string.tNo, null)
                    .create()
            }
            else -> super.createDialog(which, bundle)
        }
    }

    /**
     * Each of the four picker screens opens full-screen on phones. On tablets it opens as a popup
     * anchored below the toolbar "new" item, with the arrow and background in the toolbar color,
     * so the tablet form needs the toolbar to hold that item. Any other screen goes to the default
     * dialog.
     */
    override fun createDialogForResult(whichScreen: IScreenEnum, args: Bundle): ScreenHolderDialog? {
        if (whichScreen === EScreenList.SMS_PICKER) {
            return if (!isInTabletMode) {
                ScreenHolderDialog.builder(activity)
                    .screen(whichScreen)
                    .style(ScreenHolderDialog.STYLE_FULL_SCREEN)
                    .bundle(args)
                    .build()
            } else ScreenHolderDialog.builder(activity)
                        .screen(whichScreen)
                        .anchorView(toolbar!!.findViewById(R.id.conversation_list_new))
                        .gravity(Gravity.BOTTOM)
                        .arrowColor(Coloring.decodeColor(presenter.toolbarColor))
                        .backgroundColor(Coloring.decodeColor(presenter.toolbarColor))
                        .bundle(args)
                        .build()
        } else if (whichScreen === EScreenList.BUDDY_PICKER) {
            return if (!isInTabletMode) {
                ScreenHolderDialog.builder(activity)
                    .screen(whichScreen)
                    .style(ScreenHolderDialog.STYLE_FULL_SCREEN)
                    .bundle(args)
                    .build()
            } else ScreenHolderDialog.builder(activity)
                        .screen(EScreenList.BUDDY_PICKER)
                        .anchorView(toolbar!!.findViewById(R.id.conversation_list_new))
                        .gravity(Gravity.BOTTOM)
                        .arrowColor(Coloring.decodeColor(presenter.toolbarColor))
                        .backgroundColor(Coloring.decodeColor(presenter.toolbarColor))
                        .bundle(args)
                        .build()
        } else if (whichScreen === EScreenList.JOIN_CHAT_ROOM_SCREEN) {
            return if (!isInTabletMode) {
                ScreenHolderDialog.builder(activity)
                    .screen(whichScreen)
                    .style(ScreenHolderDialog.STYLE_FULL_SCREEN)
                    .bundle(args)
                    .build()
            } else ScreenHolderDialog.builder(activity)
                        .screen(EScreenList.JOIN_CHAT_ROOM_SCREEN)
                        .anchorView(toolbar!!.findViewById(R.id.conversation_list_new))
                        .gravity(Gravity.BOTTOM)
                        .arrowColor(Coloring.decodeColor(presenter.toolbarColor))
                        .backgroundColor(Coloring.decodeColor(presenter.toolbarColor))
                        .bundle(args)
                        .build()
        } else if (whichScreen === EScreenList.CHAT_ROOM_CONF_SCREEN) {
            return if (!isInTabletMode) {
                ScreenHolderDialog.builder(activity)
                        .screen(whichScreen)
                        .style(ScreenHolderDialog.STYLE_FULL_SCREEN)
                        .bundle(args)
                        .build()
            } else ScreenHolderDialog.builder(activity)
                    .screen(EScreenList.CHAT_ROOM_CONF_SCREEN)
                    .anchorView(toolbar!!.findViewById(R.id.conversation_list_new))
                    .gravity(Gravity.BOTTOM)
                    .arrowColor(Coloring.decodeColor(presenter.toolbarColor))
                    .backgroundColor(Coloring.decodeColor(presenter.toolbarColor))
                    .bundle(args)
                    .build()
        }
        return super.createDialogForResult(whichScreen, args)
    }

    override fun onPresenterEvent(pEvent: PresenterEvent) {
        // The event type must be one of the presenter's Events; any other type makes this cast
        // throw.
        val event = pEvent.type as Events
        Log.d(TAG, "onPresenterEvent: $event")
        when (event) {
            Events.OPEN_PRESENCE_CHANGE_SCR -> coordinator.flow().goTo(EScreenList.PRESENCE_CHANGE)
            Events.PRESENCE_UPDATE -> updateToolbarAndFilter()
            Events.TAB_UPDATE -> setupTabs()
            Events.SHOW_SMS_PICKER -> showSMSPicker()
            Events.SHOW_CONTACT_PICKER -> showContactPicker()
            Events.HIDE_SEARCH_VIEW -> mSearchView!!.close()
            // Shows the error text as a short toast. When messageDelFailedErrorTime is positive, a
            // countdown of that many milliseconds, ticking each second, cancels the toast when it
            // ends. For example, a value of 1500 cancels it after 1.5 seconds, and a value of 0
            // leaves the toast to end on its own.
            Events.SHOW_ERROR -> {
                val toast = Toast.makeText(activity, pEvent.data as String?, Toast.LENGTH_SHORT)
                toast.show()
                val errorTime = presenter.messageDelFailedErrorTime
                if (errorTime > 0) {
                    object : CountDownTimer(errorTime.toLong(), 1000) {
                        override fun onTick(millisUntilFinished: Long) {
                        }

                        override fun onFinish() {
                            toast.cancel()
                        }
                    }.start()
                }
            }
            // A new message scrolls the list back to the top, but only when there are rows to
            // scroll to.
            Events.MESSAGE_RECEIVED -> if (mAdapter!!.itemCount > 0) {
                mLayoutManager!!.scrollToPosition(0)
            }
            Events.GO_TO_SESSION_DETAILS -> coordinator.flow(pEvent.data as Bundle?).goTo(EScreenList.CONVERSATION)
            Events.SESSIONS_UPDATED -> {
                // "No results" shows only when the list is empty and the search view holds text.
                // An empty list with no search keeps the hint hidden. It also ends any refresh
                // spinner and closes an open popup.
                val isListEmpty = mAdapter!!.itemCount == 0 && !mSearchView!!.isEmpty
                mListInfo!!.setText(R.string.tNoResults)
                mListInfo!!.visibility = if (isListEmpty) View.VISIBLE else View.GONE
                mAdapter!!.notifyDataChanged()
                dismissPopup()
                mSwipeRefreshLayout!!.isRefreshing = false
            }
            // Handled the same way as SHOW_SMS_PICKER.
            Events.SHOW_CONTACT_SELECTOR -> showSMSPicker()
            Events.FILTER_TYPE_CHANGED -> {
                // A new filter closes the search and recomputes the FAB and the refresh control
                // for that filter.
                mSearchView!!.close()
                updateNewConversationFab()
                updateSwipeToRefreshLayout()
            }
            Events.GO_TO_CONTACT_EDIT_SCREEN -> {
                if (pEvent.data != null) {
                    // Without contact permissions the event data is stored and the permission
                    // request is made. onRequestPermissionsResult replays it with the same code.
                    if (!checkOrRequestContactsPermission(CP_PERMISSION_ADD_CONTACT_FROM_CONVERSATIONS_LIST)) {
                        presenter.savedEventData = pEvent.data
                        return
                    }
                    goToAddSipBuddy(pEvent.data as Bundle?)
                }
            }
            Events.GO_TO_ADD_XMPP_BUDDY_SCREEN -> {
                if (pEvent.data != null) {
                    // Events without data are ignored; otherwise the data bundle is passed on to
                    // the XMPP buddy add screen.
                    coordinator.flow(pEvent.data as Bundle?).goTo(EScreenList.XMPP_BUDDY_ADD)
                }
            }
            Events.SHOW_TOAST -> {
                val message = pEvent.data
                // The data may be literal text or a string resource id; any other type is ignored.
                if (message is String) {
                    toastLong(message)
                } else if (message is Int) {
                    toastLong(getString(message))
                }
            }
            Events.GO_TO_CHAT_ROOM_SCREEN -> {
                val args = Bundle(1)
                // The event data must be the room id as a Long, or this cast fails.
                args.putLong("CHAT_ROOM", pEvent.data as Long)
                coordinator.flow().withBundle(args).goTo(EScreenList.CONVERSATION)
            }
            Events.UPDATE_FAB -> updateNewConversationFab()
            else -> {}
        }
    }

    /**
     * Pull-to-refresh is allowed only for rooms, and any spinner in progress is stopped. The
     * listener is set again on every call and asks the presenter to refresh.
     */
    private fun updateSwipeToRefreshLayout() {
        mSwipeRefreshLayout.isRefreshing = false
        mSwipeRefreshLayout.isEnabled = presenter.isSessionTypeChatRoom

        mSwipeRefreshLayout.setOnRefreshListener {
            presenter.refreshConversations()
        }
    }

    private fun updateNewConversationFab() {
        // Phones always show the FAB. On tablets it shows only on the rooms tab, since there the
        // toolbar "new" item is used instead. For example, tablet plus IM gives GONE, and tablet
        // plus rooms gives VISIBLE.
        if (isInTabletMode && presenter.currentFilterType !== FilterType.CHAT_ROOM) {
            mNewConversationFab.visibility = View.GONE
        } else {
            mNewConversationFab.visibility = View.VISIBLE
        }
    }

    /**
     * Starts a new conversation according to the current filter and does nothing when there is no
     * filter. IM opens the buddy picker. SMS checks Wi-Fi first, then counts SMS accounts: none
     * shows a toast, one lets the presenter check permissions and show the picker, and more than
     * one opens account selection with request code 8, whose result returns through
     * onNewMessageObject. Rooms toggles the join and create menu.
     */
    protected open fun newImAction() {
        Log.d(TAG, "newImAction, filter: " + presenter.currentFilterType)
        presenter.currentFilterType?.let {
            when (it) {
                FilterType.IM -> showBuddyPicker(null)
                FilterType.SMS -> {
                    if (presenter.isWifiOnlyRegistration && presenter.noWiFiConnectivity()) {
                        showDialog(DIALOG_WIFI_WARNING)
                        return
                    }

                    val numberOfSMSAccounts = presenter.noOfSMSAccounts
                    if (numberOfSMSAccounts == 0) {
                        Log.d(TAG, "No active SMS accounts.")
                        Toast.makeText(activity, R.string.tNoActiveSmsAccount, Toast.LENGTH_LONG).show()
                    } else if (numberOfSMSAccounts == 1) {
                        Log.d(TAG, "Show contact picker.")
                        presenter.checkPermissionsAndShowSmsPicker()
                    } else {
                        Log.d(TAG, "Show account chooser.")
                        showScreenForResult(
                            EScreenList.ACCOUNT_SELECT,
                            8,
                            presenter.selectSMSAccountData
                        )
                    }
                }

                FilterType.CHAT_ROOM -> {
                    if (mFabMenuVisible) {
                        hideFabMenu()
                    } else {
                        mFabMenuVisible = true
                        showFabMenu()
                    }
                }
            }
        }
    }

    /**
     * Each animate() call sets its own listener, because a ViewPropertyAnimator keeps its last
     * listener for later animations, including those started by hideFabMenu. The overlay becomes
     * visible as it fades in. The join FAB rises by one list item height while the
     * new-conversation FAB hides and the join and create FABs appear, and their labels appear when
     * the motion ends.
     */
    private fun showFabMenu() {
        mFabMenuVisible = true
        mFabOverlay!!.animate().alpha(1f).setListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                mFabOverlay!!.visibility = View.VISIBLE
            }

            override fun onAnimationEnd(animation: Animator) {
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }
        })
        mJoinRoomFab!!.animate().translationY(-resources.getDimension(R.dimen.list_item_size)).setListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {
                mNewConversationFab!!.visibility = View.GONE
                mJoinRoomFab!!.visibility = View.VISIBLE
                mCreateRoomFab!!.visibility = View.VISIBLE
            }

            override fun onAnimationEnd(animator: Animator) {
                mJoinDesc!!.visibility = View.VISIBLE
                mCreateDesc!!.visibility = View.VISIBLE
            }

            override fun onAnimationCancel(animator: Animator) {
            }

            override fun onAnimationRepeat(animator: Animator) {
            }
        })
    }

    /**
     * Reverses showFabMenu. The join FAB returns to its start position with its labels hidden at
     * the start, and at the end the overlay and both room FABs are gone and the main FAB's
     * visibility is recomputed. The flag is cleared before animating, so a second call during the
     * animation returns early.
     */
    private fun hideFabMenu() {
        if (!mFabMenuVisible) {
            return
        }
        mFabMenuVisible = false
        mJoinRoomFab!!.animate().translationY(0f).setListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {
                mFabOverlay!!.visibility = View.VISIBLE
                mJoinDesc!!.visibility = View.GONE
                mCreateDesc!!.visibility = View.GONE
            }

            override fun onAnimationEnd(animator: Animator) {
                mFabOverlay!!.visibility = View.GONE
                mJoinRoomFab!!.visibility = View.GONE
                mCreateRoomFab!!.visibility = View.GONE
                updateNewConversationFab()
            }

            override fun onAnimationCancel(animator: Animator) {
            }

            override fun onAnimationRepeat(animator: Animator) {
            }
        })
        // The overlay fades out and is set GONE when the fade ends, matching the GONE set by the
        // translation listener above.
        mFabOverlay!!.animate().alpha(0f).setListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {

            }

            override fun onAnimationEnd(animation: Animator) {
                mFabOverlay!!.visibility = View.GONE
            }

            override fun onAnimationCancel(animation: Animator) {

            }

            override fun onAnimationRepeat(animation: Animator) {

            }
        })
    }

    /**
     * Handles typed results from other screens by sender. An account choice finishes the SMS flow
     * in the presenter, selected rooms are joined, and buddy picks start a conversation. Other
     * senders go to the base class.
     */
    override fun onNewMessageObject(param: Any, sender: IScreenEnum) {
        if (sender === EScreenList.ACCOUNT_SELECT) {
            val result = param as AccountSelectScreen.Result
            val account = result.account.id
            presenter.finishAccountSelection(account)
        } else if (sender === EScreenList.JOIN_CHAT_ROOM_SCREEN) {
            val result = param as JoinRoomScreen.Result
            presenter.joinSelectedRooms(result.rooms)
        } else if (sender === EScreenList.BUDDY_PICKER) {
            handlePickedBuddies(param as BuddyPickerScreen.Result)
        } else {
            super.onNewMessageObject(param, sender)
        }
    }

    override fun onNewMessage(message: Bundle, sender: IScreenEnum) {
        super.onNewMessage(message, sender)
        Log.d(TAG, "onNewMessage: $sender $message")
        // Picked SMS numbers open a conversation only while an SMS account exists. The
        // conversation type follows the account type, SMS_API for SmsApi accounts and SMS
        // otherwise, and the bundle also carries the numbers converted by the presenter and the
        // account nickname.
        if (sender === EScreenList.SMS_PICKER) {
            if (presenter.noOfSMSAccounts > 0) {
                val bundle = Bundle()
                val smsAccount = presenter.smsAccount
                if (smsAccount!!.type === EAccountType.SmsApi) {
                    bundle.putInt("CONVERSATION_TYPE", ChatType.SMS_API.typeId)
                } else {
                    bundle.putInt("CONVERSATION_TYPE", ChatType.SMS.typeId)
                }

                bundle.putParcelableArrayList("RAW_SMS_NUMBERS",
                        presenter.getSMSNumbers(message.getParcelableArrayList("selected_numbers")))
                bundle.putString("KEY_ACCOUNT", presenter.smsAccount!!.nickname)

                coordinator.flow(bundle).goTo(EScreenList.CONVERSATION)
            } else {
                toastLong(getString(R.string.tNoActiveSmsAccount)!!)
            }
        } else if (sender === EScreenList.CONVERSATION) {
            // A CONVERSATION message may name a session type. If its tab exists and is not
            // current, that tab is selected and tabSelected records the switch.
            val containsSessionType = message.containsKey("SESSION_TYPE")
            val filterType = if (containsSessionType) message.getSerializable("SESSION_TYPE") as FilterType? else null
            val tabSelected = if (containsSessionType && filterType != null && presenter.currentFilterType != filterType) {
                val tab = getTabByFilterType(filterType)
                tab?.select()
                true
            } else false

            if (message.containsKey("ACTION")) {
                if (message.getString("ACTION") ==
                    "SELECT_ACTIVE_CONVERSATION") {
                    val conversationId = message.getLong("CONVERSATION_ID")
                    // The room flag comes from the message's session type, so a message without
                    // SESSION_TYPE selects by a non-room id.
                    val isChatRoom = filterType === FilterType.CHAT_ROOM
                    val itemDataId = ConversationListItemData.makeUniqueId(conversationId, isChatRoom)
                    Log.d(TAG, "selectById: $itemDataId")
                    // Right after a tab switch the filter, and with it the list contents, are
                    // changing, so the selection is posted 500 ms later instead of being applied
                    // at once.
                    if (tabSelected) {
                        post(Runnable { mAdapter!!.selectById(itemDataId) }, 500)
                    } else {
                        mAdapter!!.selectById(itemDataId)
                    }
                } else if (message.getString("ACTION") ==
                        "DESELECT_ALL_CONVERSATIONS") {
                    mAdapter!!.clearSelections()
                    Log.d(TAG, "clear all conversations")
                }
            }
        } else if (sender === EScreenList.CONTACT_PICKER) {
            // The ids of the contact picked for "add to existing" may be null, and the presenter's
            // flow receives them as they are.
            val selectedManyIds: ArrayList<String>? = message.getStringArrayList("contacts_ids")
            presenter.addContactDataToExistingContactSaga().contactSelected(selectedManyIds)
        }
    }

    /**
     * Runs checks in order: an invalid buddy list shows a toast, an empty one returns silently,
     * and a first buddy whose participant type is null also returns. The account type of the first
     * buddy decides the conversation type for every buddy in the list.
     */
    private fun handlePickedBuddies(result: BuddyPickerScreen.Result) {
        if (!presenter.isBuddyListValid(result.buddies)) {
            Toast.makeText(activity, R.string.tUnableToCreateSessionForBuddies, Toast.LENGTH_SHORT).show()
            return
        }

        if (result.buddies.isEmpty()) {
            return
        }

        val accountType = Participant(result.buddies.first().uniqueIdentifier).type ?: return

        val bundleToSendObs: Observable<Bundle>
        // One buddy opens a direct conversation at once: SIP or XMPP by account type, and INVALID
        // for any other type, with that buddy's id as the only BUDDY_IDS entry.
        if (result.buddies.size == 1) {
            var chatType = ChatType.INVALID
            if (accountType == EAccountType.Sip) {
                chatType = ChatType.SIP
            } else if (accountType == EAccountType.Xmpp) {
                chatType = ChatType.XMPP
            }
            val bundle = Bundle()
            bundle.putSerializable("CONVERSATION_TYPE", chatType.typeId)
            val buddieIds = ArrayList<String>()
            buddieIds.add(result.buddies.first().uniqueIdentifier)
            bundle.putStringArrayList("BUDDY_IDS", buddieIds)
            bundleToSendObs = Observable.just(bundle)
        } else {
            if (accountType != EAccountType.Xmpp) {
                Log.e(TAG, "Unsupported group chat type: $accountType")
            }
            val stringIds = ArrayList<String>()
            stringIds.addAll(result.buddies.map { it.uniqueIdentifier })
            // Several buddies start a group chat through the presenter. Error and Timeout results
            // are shown as toasts and filtered out so no navigation happens, and a Success is
            // turned into the flow bundle for the new room.
            bundleToSendObs = presenter.createGroupChat(stringIds)
                    .toObservable()
                    .observeOn(AndroidSchedulers.mainThread())
                    .filter {
                        if (it is ChatRoomApiImpl.StartNewGroupChatResult.Error) {
                            toastLong(it.message)
                            return@filter false
                        } else if (it is ChatRoomApiImpl.StartNewGroupChatResult.Timeout) {
                            toastLong(R.string.tOperationHasTimedOut)
                            return@filter false
                        }
                        true
                    }
                    .map { result: ChatRoomApiImpl.StartNewGroupChatResult ->
                        val data = result as ChatRoomApiImpl.StartNewGroupChatResult.Success
                        IConversation.FlowFactory.getChatRoomFlowBundle(data.chatRoom.id)
                    }
        }

        // Only one pending navigation is kept; a newer pick cancels the older one.
        mHandlePickedBuddiesDisposable?.dispose()

        // The share payload, if any, is attached to whichever bundle was produced. Navigation
        // happens on the main thread, and stream errors are only reported.
        mHandlePickedBuddiesDisposable = bundleToSendObs
                .map { bundle: Bundle ->
                    if (result.opaquePayload != null) {
                        bundle.putBundle("KEY_OPAQUE_PAYLOAD_BUNDLE", result.opaquePayload)
                    }
                    bundle
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ bundle: Bundle? -> coordinator.flow(bundle).goTo(EScreenList.CONVERSATION) })
                { error: Throwable -> CrashInDebug.with(TAG, error) }
    }

    /**
     * Phone-only long-press menu for one row, shown only when the long-press listener runs outside
     * tablet mode. Each item is shown or hidden by the presenter for that index. All three delete
     * items go through the confirmation dialog, while leaving a room calls deleteSession at once
     * without confirmation.
     */
    private fun showChatOperations(view: View, index: Int) {
        val menu = PopupMenu(activity, view, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
        menu.inflate(R.menu.chat_list_operations)
        val popupMenu = menu.menu
        popupMenu.findItem(R.id.chat_option_delete_im)
                .apply {
                    setVisible(presenter.isSessionTypeIM)
                }
        popupMenu.findItem(R.id.chat_option_delete_sms)
                .apply {
                    isVisible = presenter.isSessionTypeSMS
                }
        popupMenu.findItem(R.id.chat_option_delete_chat_room).setVisible(presenter.shouldShowDeleteChatRoom(index))
        popupMenu.findItem(R.id.chat_option_leave_chat_room).setVisible(presenter.shouldShowLeaveChatRoom(index))
        popupMenu.findItem(R.id.chat_option_add_buddy).setVisible(presenter.canSaveBuddy(index))
        popupMenu.findItem(R.id.chat_option_add_contact).setVisible(presenter.canSaveContact(index))
        popupMenu.findItem(R.id.chat_option_add_to_existing).setVisible(presenter.canAddToExisting(index))

        menu.onMenuItemClickWithCatch { item: MenuItem ->
            val itemData = presenter.dataProvider!!.getItemAt(index)

            when (item.itemId) {
                R.id.chat_option_delete_chat_room, R.id.chat_option_delete_im, R.id.chat_option_delete_sms -> {
                    val deleteData = Bundle(1).apply {
                        putInt(KEY_ITEM_TO_DELETE_INDEX, index)
                        // A row is either a room or an IM/SMS conversation, and the id stored for
                        // deletion is taken from whichever of the two is set.
                        if (itemData!!.chatRoom != null) {
                            putBoolean(KEY_ITEM_TO_DELETE_IS_CHAT_ROOM, true)
                            putLong(KEY_ITEM_TO_DELETE_ID, itemData.chatRoom!!.id)
                        } else {
                            putBoolean(KEY_ITEM_TO_DELETE_IS_CHAT_ROOM, false)
                            putLong(KEY_ITEM_TO_DELETE_ID, itemData.imConversationData!!.id)
                        }
                        if (item.itemId == R.id.chat_option_delete_chat_room) {
                            putInt(KEY_MESSAGE_ID, R.string.tChatRoomAreYouSureYouWantToDeleteThisRoom)
                        }
                    }
                    showDialog(DELETE_DIALOG, deleteData)
                }

                R.id.chat_option_leave_chat_room -> presenter.deleteSession(index)
                R.id.chat_option_add_contact -> presenter.handleSaveContact(index)
                R.id.chat_option_add_buddy -> presenter.handleSaveBuddy(index)
                R.id.chat_option_add_to_existing -> presenter.addContactDataToExistingContactSaga().conversationSelectedAndPopupItemClicked(index)
            }
        }
        showPopupMenu(menu)
    }

    /**
     * The "new" item runs newImAction at most once per 500 ms timer window and then falls through
     * to the base handler. The search item opens the search view and consumes the click.
     */
    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        if (menuItem.itemId == R.id.conversation_list_new) {
            if (mNewConversationEnabled) {
                mNewConversationEnabled = false
                disposables.add(Observable.timer(500, TimeUnit.MILLISECONDS, Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            mNewConversationEnabled = true
                        })
                newImAction()
            }
        } else if (menuItem.itemId == R.id.conversation_list_search) {
            mSearchView!!.open(true)
            return true
        }
        return super.onMenuItemClick(menuItem)
    }

    /**
     * The contact edit screen opens as an overlay dialog on tablets and by navigation on phones,
     * with the same bundle either way.
     */
    private fun goToAddSipBuddy(bundle: Bundle?) {
        if (isInTabletMode) {
            showDialog(CONTACT_EDIT_OVERLAY, bundle)
        } else {
            coordinator.flow(bundle).goTo(EScreenList.CONTACT_EDIT)
        }
    }

    private fun showContactPicker() {
        val bundle = Bundle(1)
        // The contact picker allows a single choice and uses request code 4. Its result arrives in
        // onNewMessage from CONTACT_PICKER.
        bundle.putInt("max_number_of_choices", 1)
        showScreenForResult(EScreenList.CONTACT_PICKER, 4, bundle)
    }

    private fun updateToolbarAndFilter() {
        Log.d(TAG, "updateToolbarAndFilter")
        val b = presenter!!.isFilterBarVisible
        // Tabs show only when the presenter enables the filter bar and the search view is closed.
        // For example, an enabled bar with search open still gives GONE.
        val isVisible = if (b) (if (mSearchView!!.isOpen) View.GONE else View.VISIBLE) else View.GONE
        tabWidget.visibility = isVisible

        val presenceIchon = presenter.presenceIcon
        // A non-zero presence icon goes into the toolbar navigation slot on phones only. Tablets,
        // or an icon of 0, clear the slot and its click handler.
        if (presenceIchon != 0 && !isInTabletMode) {
            showPresenceIcon(presenceIchon)
        } else {
            hidePresenceIcon()
        }
        updateTitle()
        recolorToolbar()
    }

    /**
     * Rebuilds the tabs in the order IM, SMS and rooms, each only if the presenter enables it, and
     * selects the one matching the current filter. The listener is detached first so that
     * removing, adding and selecting tabs does not write a filter back into the presenter, and it
     * is attached again at the end.
     */
    protected fun setupTabs() {
        tabWidget!!.removeAllTabs()

        tabWidget!!.removeOnTabSelectedListener(tabListener)

        if (presenter.isImTabVisible) {
            val tab = tabWidget.newTab()
                    .setText(getString(R.string.tPeople))
                    .setTag(FilterType.IM)

            tabWidget.addTab(tab)

            if (presenter.currentFilterType === FilterType.IM) {
                tab.select()
            }
        }

        if (presenter.isSMSTabVisible) {
            val tab = tabWidget.newTab()
                    .setText(getString(R.string.tSMS))
                    .setTag(FilterType.SMS)

            tabWidget.addTab(tab)

            if (presenter.currentFilterType === FilterType.SMS) {
                tab.select()
            }
        }

        if (presenter.isChatRoomTabVisible) {
            val tab = tabWidget.newTab()
                    .setText(getString(R.string.tRooms))
                    .setTag(FilterType.CHAT_ROOM)

            tabWidget.addTab(tab)

            if (presenter.currentFilterType === FilterType.CHAT_ROOM) {
                tab.select()
            }
        }
        recolorTabs()

        tabWidget.addOnTabSelectedListener(tabListener)
    }

    fun recolorTabs() {
        branding.colorTabLayout(tabWidget)
    }

    /**
     * Returns the first tab whose tag is this filter, or null when that tab is not shown. Identity
     * comparison works because enum constants are single instances.
     */
    private fun getTabByFilterType(filterType: FilterType): TabLayout.Tab? {
        for (i in 0 until tabWidget!!.tabCount) {
            val tab = tabWidget!!.getTabAt(i)
            if (tab != null) {
                if (tab.tag === filterType) {
                    return tab
                }
            }
        }
        return null
    }

    /**
     * Needs an SMS account from the presenter. SmsApi accounts limit the picker to one recipient,
     * and other accounts pass no limit.
     */
    private fun showSMSPicker() {
        val bundle = Bundle()
        val smsAccount = presenter.smsAccount
        if (smsAccount!!.type === EAccountType.SmsApi) {
            bundle.putInt("max_number_of_choices", 1)
        }
        showScreenForResult(EScreenList.SMS_PICKER, bundle)
    }

    protected open fun showBuddyPicker(opaqueBundle: Bundle?) {
        showScreenForResult(EScreenList.BUDDY_PICKER, opaqueBundle)
    }

    private fun hidePresenceIcon() {
        Log.d(TAG, "hidePresenceIcon")
        mToolbar!!.navigationIcon = null
        mToolbar!!.setNavigationOnClickListener(null)
    }

    /**
     * While the FAB menu is open, back only collapses it and is consumed.
     */
    override fun onBackPressed(animated: Boolean): Boolean {
        if (!mFabMenuVisible) return super.onBackPressed(animated)
        hideFabMenu()
        return true
    }

    private fun showPresenceIcon(res: Int) {
        Log.d(TAG, "showPresenceIcon")
        mToolbar!!.setNavigationOnClickListener {
            presenter.presenceIconClicked()
        }
        mToolbar!!.setNavigationIcon(res)
        mToolbar!!.setNavigationContentDescription(R.string.tChangeYourPresenceStatus)
    }

    /**
     * Saves the scroll state only for the current filter, under a key of its own, together with
     * the adapter's selection and the search view state.
     */
    override fun onSaveState(outState: Bundle) {
        presenter.currentFilterType?.let {
            when (it) {
                FilterType.IM -> outState.putParcelable(KEY_LAYOUT_STATE_IM_TAB, mLayoutManager!!.onSaveInstanceState())
                FilterType.SMS -> outState.putParcelable(KEY_LAYOUT_STATE_SMS_TAB, mLayoutManager!!.onSaveInstanceState())
                FilterType.CHAT_ROOM -> outState.putParcelable(KEY_LAYOUT_STATE_CHAT_ROOMS_TAB, mLayoutManager!!.onSaveInstanceState())
            }
        }
        outState.putBundle(KEY_ADAPTER_STATE, mAdapter!!.saveState())
        outState.putBundle(SEARCH_STATE, mSearchView!!.saveState())
        super.onSaveState(outState)
    }

    override fun onRestoreState(state: Bundle) {
        super.onRestoreState(state)

        // Scroll is restored only from the key for the filter current at restore time. If the
        // filter has changed since the save, no scroll is applied.
        val layoutState = presenter.currentFilterType?.let {
            when (it) {
                FilterType.IM -> state.getParcelable<Parcelable>(KEY_LAYOUT_STATE_IM_TAB)
                FilterType.SMS -> state.getParcelable<Parcelable>(KEY_LAYOUT_STATE_SMS_TAB)
                FilterType.CHAT_ROOM -> state.getParcelable<Parcelable>(KEY_LAYOUT_STATE_CHAT_ROOMS_TAB)
            }
        }

        layoutState?.let { mLayoutManager!!.onRestoreInstanceState(it) }

        val adapterBundle = state.getBundle(KEY_ADAPTER_STATE)
        if (adapterBundle != null) {
            mAdapter!!.restoreState(adapterBundle)

            // On tablets the restored selection is dropped unless the state carries KEY_ORIGIN.
            if (isInTabletMode && !state.containsKey("KEY_ORIGIN")) {
                mAdapter!!.clearSelections()
            }
        }
        // The search view restores from its own sub-bundle, which may be absent.
        mSearchView!!.restoreState(state.getBundle(SEARCH_STATE))
    }

    /**
     * Slides the tab bar up by its own height and asks AnimationUtils to make it invisible
     * afterwards.
     */
    private fun hideTabWidget() {
        val bundle = Bundle()
        bundle.putBoolean(AnimationUtils.FLAG_MAKE_INVISIBLE_AFTER_ANIMATION, true)
        AnimationUtils.animateViewUp(tabWidget!!, -tabWidget!!.height, bundle)
    }

    /**
     * The bar must be visible before it slides down from minus its height, or the animation would
     * not be seen.
     */
    private fun showTabWidget() {
        tabWidget!!.visibility = View.VISIBLE
        AnimationUtils.animateViewDown(tabWidget!!, -tabWidget!!.height)
    }

    /**
     * Returns true only when both contact permissions are already granted. If either is marked
     * never-ask, a toast explains and false is returned without asking. Otherwise both are
     * requested with the given code and false is returned, and the outcome arrives in
     * onRequestPermissionsResult.
     */
    private fun checkOrRequestContactsPermission(permissionCode: Int): Boolean {
        if (checkPermission(Manifest.permission.WRITE_CONTACTS) && checkPermission(Manifest.permission.READ_CONTACTS)) {
            return true
        } else {
            if (isPermissionNeverAskChecked(Manifest.permission.WRITE_CONTACTS)) {
                toastLong(getString(R.string.tContactsNoPermission)!!)
                return false
            } else if (isPermissionNeverAskChecked(Manifest.permission.READ_CONTACTS)) {
                toastLong(getString(R.string.tContactsNoPermission)!!)
                return false
            }
            requestMultiplePermissions(
                setOf(Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS),
                permissionCode,
                getString(R.string.tPermissionContacts))
        }

        return false
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result array leaves any saved event data in place and does nothing.
        if (grantResults.isEmpty()) {
            return
        }
        // Only the first grant result is read; when it is granted, the contact edit request stored
        // by onPresenterEvent is replayed.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            when (requestCode) {
                CP_PERMISSION_ADD_CONTACT_FROM_CONVERSATIONS_LIST -> goToAddSipBuddy(presenter.savedEventData as Bundle?)
            }
        }
    }

    /**
     * Row taps are passed to the presenter by position, in both phone and tablet mode.
     */
    inner class OnItemClickListener : OnRecyclerItemClickListener {
        override fun onItemClick(view: View, position: Int) {
            presenter.listItemClicked(position)
        }
    }

    /**
     * Long presses open the operations menu on phones only; on tablets they do nothing here.
     */
    inner class OnItemLongClickListener : OnRecyclerItemLongClickListener {
        override fun onItemLongClick(view: View, position: Int) {
            if (!isInTabletMode) {
                showChatOperations(view, position)
            }
        }

    }

    companion object {
        private const val TAG = "ConversationListScreen"

        /**
         * Dialog ids used with showDialog; createDialog tells the dialogs apart by these values.
         */
        private const val DELETE_DIALOG = 851970
        private const val CONTACT_EDIT_OVERLAY = 851969
        private const val CHAT_ROOM_OVERLAY = 13631493
        /**
         * Bundle keys for onSaveState and onRestoreState; the adapter and the search view each
         * save into their own sub-bundle.
         */
        private const val KEY_ADAPTER_STATE = "ADAPTER_STATE"

        private const val SEARCH_STATE = "CONV_LIST_SEARCH_STATE"

        /**
         * Keys used with save() and restore() for scroll state across stop and start, one per
         * filter.
         */
        private const val IM_STATE = "IM_STATE"
        private const val SMS_STATE = "SMS_STATE"
        private const val CHAT_ROOMS_STATE = "CHAT_ROOMS_STATE"
        private const val BUDDIES_POPUP = 10
        /**
         * Keys for scroll state in the saved-state bundle, separate from the save() and restore()
         * keys above, one per filter.
         */
        private const val KEY_LAYOUT_STATE_IM_TAB = "IM_LAYOUT_STATE"
        private const val KEY_LAYOUT_STATE_SMS_TAB = "SMS_LAYOUT_STATE"
        private const val KEY_LAYOUT_STATE_CHAT_ROOMS_TAB = "CHAT_ROOMS_LAYOUT_STATE"

        /**
         * Keys in the bundle that showChatOperations builds and the delete dialog reads.
         */
        private const val KEY_ITEM_TO_DELETE_INDEX = "KEY_ITEM_TO_DELETE_INDEX"
        private const val KEY_ITEM_TO_DELETE_ID = "KEY_ITEM_TO_DELETE_ID"
        private const val KEY_ITEM_TO_DELETE_IS_CHAT_ROOM = "KEY_ITEM_TO_DELETE_IS_CHAT_ROOM"

        private const val KEY_MESSAGE_ID = "KEY_MESSAGE_ID"

        /**
         * Public flag key read in onStart and onNewConfig; when set to true, the incoming bundle
         * is sent through the buddy picker as a payload.
         */
        const val KEY_SHARE_TEXT = "KEY_SHARE_TEXT"
        const val KEY_SHARE_TEXT_VALUE = "KEY_SHARE_TEXT_VALUE"

        /**
         * Dialog id shown from newImAction when Wi-Fi-only registration has no Wi-Fi.
         */
        private const val DIALOG_WIFI_WARNING = 13631492
    }
}
