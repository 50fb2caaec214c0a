/*
 * Builds a developer options screen whose buttons change feature settings, send
 * notification-service commands and add call history through the BriaGraph services. It also holds
 * a recycler list that runs in one of two modes picked by mRunningMode. onCreate wires the
 * buttons, gets the recycler from MultiStateViewHelper and then calls initIconizedList or
 * initContactList. onStart, onStop and updateMenuItems branch on the same mode, so every field
 * they dereference with !! must have been set by that init path. In iconized mode the adapter is
 * notified after each presenter change, while in contact mode a ContactDataProvider reports
 * loading and loaded through mDataProviderListener, which switches the MultiStateView state.
 */
package com.lanvino.voip.ui.main.settings.developer

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.kennyc.view.MultiStateView
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttCallLogEntity
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttCallType
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttSessionType
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.AccountTemplate
import com.lanvino.common.controller.settings.branding.EAccTemplateType
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.customelements.internal.views.undo.UndoActionView
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.sns.StrettoNotificationService
import com.lanvino.common.ui.onClick
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.lists.iconized.IconizedListAdapter
import com.lanvino.common.uiframework.lists.iconized.IconizedListItem
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemLongClickListener
import com.lanvino.common.uiframework.lists.recycler.ScrollLinearLayoutManager
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uireusable.adapters.ContactSearchListAdapter
import com.lanvino.common.uireusable.dataprovider.ContactDataProvider
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider
import com.lanvino.common.util.t9.ContactDataItem
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.dialer.MultiStateViewHelper

@Layout(R.layout.developer_screen)
@Menu(R.menu.developer_screen_menu)
class DeveloperScreen : AbstractScreen<DeveloperScreenPresenter>() {

    /**
     * Source-retained marker for ints holding ICONIZED_LIST_ADAPTER or CONTACT_LIST_ADAPTER; it is
     * dropped at compile time and enforces nothing.
     */
    @Retention(AnnotationRetention.SOURCE)
    annotation class RunningMode

    /**
     * Chooses which list setup onCreate runs and which adapter onStop cleans up; the initial 0
     * matches ICONIZED_LIST_ADAPTER.
     */
    @RunningMode
    private var mRunningMode: Int = 0

    private var mBtnClickMe: Button? = null

    internal var mRecyclerView: RecyclerView? = null
    internal var mLayoutManager: RecyclerView.LayoutManager? = null
    /**
     * Set only by initIconizedList; the menu id 2 handler and onStop dereference it with !!, so
     * they rely on iconized mode.
     */
    internal var mAdapter: IconizedListAdapter? = null
    private var mMultiStateHelper: MultiStateViewHelper? = null
    private var mContactsAdapter: AbstractRecyclerAdapter<ContactDataItem, *>? = null
    private var mContactDataProvider: ContactDataProvider? = null

    /**
     * Casts the root view on every access, so it throws ClassCastException if the developer_screen
     * layout root is not a LinearLayout.
     */
    private val linearLayout: LinearLayout
        get() = mLayout as LinearLayout

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        mBtnClickMe = mLayout.findViewById(R.id.developer_screen_btn_click_me)
        mBtnClickMe!!.setOnClickListener { btnClickMeClicked() }

        mLayout.findViewById<Button>(R.id.developer_screen_btn_lucky_mobile).setOnClickListener { addFakePttCallHistory() }
        val btnSetUpPtt = mLayout.findViewById<View>(R.id.developer_screen_btn_set_up_ptt)
        btnSetUpPtt.onClick { setUpPtt() }

        // Each of the three buttons below is inserted at index 0, so the last one added ends up on
        // top: SNS Logout, then SNS Refresh, then Set up SNS, all above the layout's own views.
        val btnSetUpSns = Button(activity).apply {
            text = "Set up SNS"
            textSize = 20f
            onClick { setupSns() }
        }
        linearLayout.addView(btnSetUpSns, 0)

        val btnSnsRefresh = Button(activity).apply {
            text = "SNS Refresh"
            textSize = 20f
            onClick { snsRefresh() }
        }
        linearLayout.addView(btnSnsRefresh, 0)

        val btnSnsLogout = Button(activity).apply {
            text = "SNS Logout"
            textSize = 20f
            onClick { snsLogout() }
        }
        linearLayout.addView(btnSnsLogout, 0)

        // The recycler comes from the helper's multi-state layout and must exist before the mode
        // setup runs, because initContactList hands it to ContactSearchListAdapter.
        mMultiStateHelper = MultiStateViewHelper(layout)
        mRecyclerView = mMultiStateHelper!!.fastScrollerRecyclerView as RecyclerView
        mRecyclerView!!.setHasFixedSize(true)

        mLayoutManager = ScrollLinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        mRecyclerView!!.setLayoutManager(mLayoutManager)

        // A mode value other than the two constants leaves both adapters null.
        when (mRunningMode) {
            ICONIZED_LIST_ADAPTER -> initIconizedList()
            CONTACT_LIST_ADAPTER -> initContactList()
        }
    }

    override fun onStart(bundle: Bundle?) {
        super.onStart(bundle)
        if (mRunningMode == CONTACT_LIST_ADAPTER) {
            // Needs mContactDataProvider from initContactList; asks the provider to filter again
            // on every start.
            mContactDataProvider!!.filterData("")
        }
    }

    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)
        when (mRunningMode) {
            // Cleans up only the adapter that the current mode created.
            ICONIZED_LIST_ADAPTER -> mAdapter!!.cleanup()
            CONTACT_LIST_ADAPTER -> mContactsAdapter!!.cleanup()
        }
        // undoAction may be null; a visible undo bar is hidden when the screen stops.
        undoAction?.let {
            if (!it.isHidden)
                it.hide(true)
        }
    }

    override fun getPresenterClass(): Class<out DeveloperScreenPresenter> {
        return DeveloperScreenPresenter::class.java
    }

    override fun getTitle(): String {
        return getString(R.string.tDeveloperOptions)
    }

    private fun initIconizedList() {
        // Presenter data is prepared before the adapter is bound to presenter.dataProvider further
        // down.
        presenter.initData()
        mAdapter = IconizedListAdapter()

        val SCROLL = 0
        val DELETE = 1
        mAdapter!!.setOnItemClickListener(object : OnRecyclerItemClickListener {
            override fun onItemClick(view: View, position: Int) {

                // Row 0 runs the settings benchmark instead of scrolling.
                if (position == 0) {
                    presenter.doSettingsBenchmark()
                    return
                }
                when (SCROLL) {
                    // Scrolls two rows past the clicked one, e.g. a click on row 4 scrolls toward
                    // row 6.
                    SCROLL -> mLayoutManager!!.smoothScrollToPosition(mRecyclerView, null, position + 2)
                    DELETE -> {
                        // remove specific item, and show undo bar
                        val info: IconizedListItem = presenter.dataProvider.getItemAt(position)
                        presenter.removeItemAt(position)
                        mAdapter!!.notifyItemRemoved(position)
                        val undoAction = undoAction!!

                        if (!undoAction.isHidden) {
                            undoAction.hide(true)
                        }
                        undoAction.setMessageText(R.string.tPlaceholderUndoAction)
                                .setListener(object : UndoActionView.UndoActionListener {
                                    override fun onUndoClicked() {
                                        // revert delete
                                        Toast.makeText(activity, "Reverting.. index: $position", Toast.LENGTH_SHORT).show()
                                        presenter.addItemAt(position, info)
                                        mAdapter!!.notifyItemInserted(position)
                                        mRecyclerView!!.invalidate()
                                    }

                                    override fun onUndoHidden() {
                                        Toast.makeText(activity, "Item permanently deleted, index: $position", Toast.LENGTH_SHORT).show()
                                    }
                                })
                                .show(1)
                    }
                }
            }
        })

        mAdapter!!.setOnItemLongClickListener(object : OnRecyclerItemLongClickListener {
            override fun onItemLongClick(view: View, position: Int) {
                val info: IconizedListItem = presenter.dataProvider.getItemAt(position)
                // try to move long clicked item two positions down
                if (position + 2 <= presenter.dataProvider.itemsCount - 1) {
                    presenter.removeItemAt(position)
                    // After the removal the list is one shorter, so inserting at position + 2
                    // leaves the item at final index position + 2, which matches notifyItemMoved;
                    // e.g. item 3 lands at 5.
                    presenter.addItemAt(position + 2, info)
                    mAdapter!!.notifyItemMoved(position, position + 2)
                }
            }
        })

        mAdapter!!.setIconColor(ICON_COLOR)
        // Math.random() returns a value in [0, 1), so colored icons and icon visibility are each
        // switched on about half the time, chosen anew on every onCreate.
        mAdapter!!.setUseColoredIcons(Math.random() > FIFTY_PERCENT)
        mAdapter!!.setDataProvider(presenter.dataProvider)
        mAdapter!!.setShowIcons(Math.random() > FIFTY_PERCENT)
        mRecyclerView!!.setAdapter(mAdapter)
        // content state
        mMultiStateHelper!!.multiStateView.setViewState(MultiStateView.VIEW_STATE_CONTENT)
    }

    private fun initContactList() {
        val activity = activity
        val rowSize = activity.resources.getDimensionPixelSize(R.dimen.list_item_size)
        // The adapter is bound to the recycler here, and the provider is attached to the listener
        // before being handed to the adapter.
        mContactsAdapter = ContactSearchListAdapter(mRecyclerView!!, null)

        mContactDataProvider = ContactDataProvider(activity, BriaGraph.contactsDB)
        // The provider holds the listener weakly; the mDataProviderListener field keeps it
        // reachable for as long as the screen lives.
        mContactDataProvider!!.attachWeakListener(mDataProviderListener)

        mContactsAdapter!!.dataProvider = mContactDataProvider
        mRecyclerView!!.adapter = mContactsAdapter
    }

    /**
     * Initialized with the instance, before onCreate, so it already exists when initContactList
     * attaches it.
     */
    private val mDataProviderListener = object : IFilterableDataProvider.DataProviderListener {
        override fun onDataLoaded(isEmpty: Boolean) {
            // isEmpty is not used; switchToLoadedState works out emptiness again from the
            // adapter's provider.
            mContactsAdapter!!.notifyDataChanged()
            switchToLoadedState()
        }

        override fun onDataLoading() {
            switchToLoadingState()
        }
    }

    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            // Ids 0 and 1 move the list three rows forward or back.
            0, 1 -> {
                moveLayoutManager(menuItem.itemId)
            }

            2 -> {
                // Requires iconized mode, since mAdapter is dereferenced with !!; rebuilding the
                // options menu then makes updateMenuItems swap the keep and remove selection
                // items.
                mAdapter!!.setKeepSelection(!mAdapter!!.keepSelection)
                activity.invalidateOptionsMenu()
            }
        }
        // Every click is still passed to the superclass, and its result is returned.
        return super.onMenuItemClick(menuItem)
    }

    private fun moveLayoutManager(menuId: Int) {
        val firstVisibleView = mRecyclerView!!.getChildAt(0)
        // Adapter position of the topmost attached child, e.g. 5.
        val firstVisibleItemIndex = mRecyclerView!!.getChildAdapterPosition(firstVisibleView)
        var position = -1
        // Menu 0 gives 5 + 3 = 8 and menu 1 gives 5 - 3 = 2; any other id leaves -1, which is
        // clamped to 0.
        if (menuId == 0) {
            position = firstVisibleItemIndex + 3
        } else if (menuId == 1) {
            position = firstVisibleItemIndex - 3
        }
        // Clamping example: first visible 1 with menu 1 gives -2, which becomes 0; with 10 items a
        // result of 12 becomes 9.
        if (position < 0) {
            position = 0
        } else if (position >= presenter.dataProvider.itemsCount) {
            position = presenter.dataProvider.itemsCount - 1
        }
        // Fails only when the list is empty: 0 is then clamped to itemsCount - 1 = -1, so no
        // scroll happens.
        if (position >= 0 && position < presenter.dataProvider.itemsCount) {
            mLayoutManager!!.smoothScrollToPosition(mRecyclerView, null, position)
        }
    }

    override fun updateMenuItems(menu: android.view.Menu, updateKey: String?) {
        super.updateMenuItems(menu, updateKey)
        // Iconized mode hides search and keeps exactly one of keep or remove selection, depending
        // on keepSelection; before mAdapter exists, keep selection stays. The other mode hides
        // both selection items.
        if (mRunningMode == ICONIZED_LIST_ADAPTER) {
            menu.removeItem(R.id.developer_screen_menu_search)
            if (mAdapter != null && mAdapter!!.keepSelection) {
                menu.removeItem(R.id.developer_screen_menu_keep_selection)
            } else {
                menu.removeItem(R.id.developer_screen_menu_remove_selection)
            }
        } else {
            menu.removeItem(R.id.developer_screen_menu_keep_selection)
            menu.removeItem(R.id.developer_screen_menu_remove_selection)
        }
    }

    /**
     * Call this when we should switch to so called loading state
     */
    private fun switchToLoadingState() {
        // loading state
        mMultiStateHelper!!.multiStateView.setViewState(MultiStateView.VIEW_STATE_LOADING)
    }

    /**
     * Call this when we should switch to so called loaded state
     */
    private fun switchToLoadedState() {

        // Returns early if the listener fires before a provider has been assigned to the adapter.
        if (mContactsAdapter!!.dataProvider == null)
            return

        val isEmpty = mContactsAdapter!!.dataProvider!!.itemsCount == 0
        // empty state or content state
        mMultiStateHelper!!.multiStateView.setViewState(if (isEmpty) 2 else 0)
    }

    /**
     * Presenter events are ignored.
     */
    override fun onPresenterEvent(event: PresenterEvent) {
    }

    private fun btnClickMeClicked() {
        // Queries the contacts count and discards the result.
        BriaGraph.contactsApi.count()
    }

    private fun addBrandedAccountTemplates() {
        val at = AccountTemplate("abc")
        at.accountType = EAccountType.Sip
        at.templateType = EAccTemplateType.Branded
        at.name = "brand sip"
        BriaGraph.settings.accountTemplatesProvider.addAccountTemplate(at)

        val at1 = AccountTemplate("abc2")
        at1.accountType = EAccountType.Xmpp
        at1.templateType = EAccTemplateType.Branded
        at1.name = "brand xmpp"
        BriaGraph.settings.accountTemplatesProvider.addAccountTemplate(at1)
    }

    private fun setUpLuckySmsApiAccount() {
        BriaGraph.settings.set(ESetting.FeatureRemoteSync, true)

        val defaultSmsTemplate: AccountTemplate = BriaGraph.settings.accountTemplatesProvider.getGenericTemplate(EAccountType.SmsApi)

        val accountTemplate = AccountTemplate(defaultSmsTemplate.id, defaultSmsTemplate)

        accountTemplate.set(EAccountSetting.AccountName, "Sms Api")
        accountTemplate.set(EAccountSetting.DisplayName, "Sms Api")
        accountTemplate.set(EAccountSetting.UserName, "user1001")

        accountTemplate.set(EAccountSetting.RemoteSyncSupported, true)
        accountTemplate.set(EAccountSetting.RemoteSyncEnabled, true)

        accountTemplate.set(EAccountSetting.RemoteSyncServer, "wss://imap.service.example:8889/sync/sock/imap.service.example/user1001@imap.service.example?uuid=UUID_PLACEHOLDER")
        BriaGraph.accounts.createAccount(accountTemplate)


        if (true) throw RuntimeException("set password first!")
    }

    /**
     * For each i in 1..10 two identical missed entries are stored, 20 in all; even i gives a
     * one-to-one session and odd i a one-to-many session. blockingGet waits for each insert, so
     * the whole loop runs synchronously on the calling thread.
     */
    private fun addFakePttCallHistory() {
        val pttCallLog = BriaGraph.pttCallLog
        (1..10).forEach {
            pttCallLog.add(PttCallLogEntity(
                    0L,
                    BriaGraph.settings.getStr(ESetting.ProvisioningUsername),
                    if (it % 2 == 0) PttSessionType.ONE_TO_ONE else PttSessionType.ONE_TO_MANY,
                    PttCallType.MISSED,
                    System.currentTimeMillis(),
                    "ID $it",
                    "DISPLAY NAME $it",
                    false
            )).blockingGet()

            pttCallLog.add(PttCallLogEntity(
                    0L,
                    BriaGraph.settings.getStr(ESetting.ProvisioningUsername),
                    if (it % 2 == 0) PttSessionType.ONE_TO_ONE else PttSessionType.ONE_TO_MANY,
                    PttCallType.MISSED,
                    System.currentTimeMillis(),
                    "ID $it",
                    "DISPLAY NAME $it",
                    false
            )).blockingGet()
        }
    }

    /**
     * Enables provisioning, its login options and push-to-talk together.
     */
    private fun setUpPtt() {
        BriaGraph.settings.set(ESetting.FeatureProvisioning, true)
        BriaGraph.settings.set(ESetting.FeatureProvisioningLoginOptions, true)
        BriaGraph.settings.set(ESetting.FeaturePushToTalk, true)
    }

    /**
     * Turns on the notification service feature and its enabled flag, and sets the WebSocket URL
     * it uses.
     */
    private fun setupSns() {
        BriaGraph.settings.set(ESetting.FeatureStrettoNotificationService, true)
        BriaGraph.settings.set(ESetting.StrettoNotificationServiceEnabled, true)
        BriaGraph.settings.set(ESetting.SnsWebSocketUrl, "wss://imap.service.example:8082/notification/subscription")
    }

    private fun snsLogout() {
        // Passes the Logout command to the notification service's provisioning-notification
        // handler.
        BriaGraph.strettoNotificationService.handleProvisioningNotification(StrettoNotificationService.Command.Logout)
    }

    private fun snsRefresh() {
        // Same path as snsLogout, but with the Refresh command.
        BriaGraph.strettoNotificationService.handleProvisioningNotification(StrettoNotificationService.Command.Refresh)
    }

    companion object {
        /**
         * Values for mRunningMode.
         */
        private const val ICONIZED_LIST_ADAPTER = 0
        private const val CONTACT_LIST_ADAPTER = 1
        /**
         * Threshold for the two random toggles in initIconizedList.
         */
        private const val FIFTY_PERCENT = 0.5
        private const val ICON_COLOR = -0xcdcdce // 0xFF323232 as a signed int

        var ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
            private set
    }

}
