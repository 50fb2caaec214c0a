/*
 * Shows a buddy list, either flat or grouped, above a panel of incoming buddy requests. It turns
 * taps, long presses, search messages and presenter events into navigation or presenter calls. The
 * presenter owns the data, mode and filter; this screen subscribes to it between onStart and
 * onStop and swaps the list adapter whenever the mode or search state changes. Search state lives
 * only in isSearchViewOpen, which hides the request panel and the add button and forces the flat
 * list. Adding a SIP buddy may first need a write-contacts permission request, with the chosen
 * account parked in pendingSipAccount until the result arrives.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import android.app.Dialog
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.BuddyRequest
import com.lanvino.common.controller.contacts.buddy.SipBuddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.im.toBundle
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.customelements.internal.views.indexer.FastScrollerRecyclerView
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.pushtotalk.PttIdentity
import com.lanvino.common.ui.setVisible
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.branding.ColorFloatingActionButton
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.uireusable.PatchedLinearLayoutManager
import com.lanvino.common.uireusable.onMenuItemClickWithCatch
import com.lanvino.common.uireusable.adapters.BuddyGroupAdapter
import com.lanvino.common.uireusable.adapters.BuddyTabAdapter
import com.lanvino.common.util.GlobalConstants
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.ContactEditPresenter
import com.lanvino.voip.ui.main.dialer.MultiStateViewHelper
import com.lanvino.voip.ui.main.misc.EScreenList
import com.lanvino.voip.ui.main.settings.accountselect.AccountSelectScreen
import com.google.android.material.floatingactionbutton.FloatingActionButton

private const val CONTACT_EDIT_OVERLAY = 13_500_418
private const val TAG="BuddyTabScreen"
private const val RECYCLER_LAYOUT_STATE="BUDDY_TAB_RECYCLER_LAYOUT_STATE"

/**
 * INeedsGroupSwitcher is served by isGrouped and toggle, and ICareAboutOnlineFilter by
 * get/setBuddyAvailability; all of them pass through to the presenter.
 */
@Layout(R.layout.buddy_tab_screen_layout)
class BuddyTabScreen : AbstractScreen<BuddyTabPresenter>(), INeedsGroupSwitcher, ICareAboutOnlineFilter {
    /**
     * Main buddy list. Its adapter is replaced by updateAdapter and cast to BuddyTabAdapter in
     * onStart and onStop, so any adapter installed here has to be a BuddyTabAdapter.
     */
    @InjectView(R.id.buddy_tab_screen_layout_recycler)
    private lateinit var buddyRecycler: FastScrollerRecyclerView

    @InjectView(R.id.buddy_request_recycler)
    private lateinit var buddyRequestRecycler: RecyclerView

    /**
     * Shown only when the presenter allows it and no search is open; see setVisibilities.
     */
    @InjectView(R.id.buddy_request_root_container)
    private lateinit var buddyRequestRootContainer: RelativeLayout

    @Clickable
    @InjectView(R.id.buddy_requests_button_accept_all)
    private lateinit var buttonAcceptAll: Button

    @Clickable
    @InjectView(R.id.buddy_requests_button_decline_all)
    private lateinit var buttonDeclineAll: Button

    @Clickable
    @InjectView(R.id.buddy_list_add_button)
    @ColorFloatingActionButton(ESetting.ColorBrandDefault)
    private lateinit var buttonAdd: FloatingActionButton

    /**
     * Holds the accept-all and decline-all buttons; its visibility follows only the presenter's
     * buttons flag.
     */
    @Clickable
    @InjectView(R.id.buddy_requests_button_container)
    private lateinit var buddyRequestsButtons: LinearLayout

    /**
     * Assigned in onCreate from the presenter's current requests; REQUESTS_UPDATED later replaces
     * its items.
     */
    private lateinit var buddyRequestAdapter: BuddyRequestAdapter

    /**
     * Read from BriaGraph on each access rather than kept in a field.
     */
    private val branding: Branding
        get() = BriaGraph.branding

    //Used to change visibility of FAB
    private var isSearchViewOpen: Boolean = false

    //SIP account waiting for the write-contacts permission before its add screen opens
    private var pendingSipAccount: Account? = null

    /**
     * After setting the flag, refreshes everything that depends on it: FAB visibility, the adapter
     * choice (grouped mode falls back to the flat list while searching) and the alphabet indexer.
     */
    private fun setSearchViewOpen(value: Boolean) {
        isSearchViewOpen = value
        updateAddButtonVisibility()
        updateAdapter()
        updateIndexerVisibility()
    }

    override fun getPresenterClass(): Class<BuddyTabPresenter> {
        return BuddyTabPresenter::class.java
    }

    /**
     * Only BuddyTabPresenter.Events are handled; any other event type is ignored. event.data is
     * cast per event, so each event must carry the payload its branch expects: a Bundle,
     * XmppBuddy, SipBuddy or String.
     */
    override fun onPresenterEvent(event: PresenterEvent) {
        if (event.type is BuddyTabPresenter.Events) {
            val events = event.type as BuddyTabPresenter.Events
            Log.i(TAG, "Presenter Event: " + events.name)
            when (events) {
                BuddyTabPresenter.Events.SHOW_CONVERSATION -> {
                    // The event's Bundle becomes the conversation screen's arguments as is.
                    coordinator.flow(event.data as Bundle).goTo(EScreenList.CONVERSATION)
                }
                // Opens the number chooser as a dialog for result; the chosen number comes back
                // through onNewMessage, which acts on presenter.longPressMenuAction.
                BuddyTabPresenter.Events.SHOW_CHOOSE_NUMBER_XMPP_DIALOG -> {
                    val buddy = event.data as XmppBuddy
                    val bundle = Bundle()
                    bundle.putBundle(KEY_BUDDY_KEY, buddy.key.toBundle())
                    showScreenForResult(EScreenList.CHOOSE_NUMBER_OF_BUDDY, bundle)
                }
                // Differs from the XMPP case only by the KEY_IS_SIP_BUDDY flag in the bundle.
                BuddyTabPresenter.Events.SHOW_CHOOSE_NUMBER_SIP_DIALOG -> {
                    val buddy = event.data as SipBuddy
                    val bundle = Bundle()
                    bundle.putBundle(KEY_BUDDY_KEY, buddy.key.toBundle())
                    bundle.putBoolean(KEY_IS_SIP_BUDDY, true)
                    showScreenForResult(EScreenList.CHOOSE_NUMBER_OF_BUDDY, bundle)
                }
                // Mode switched between flat and grouped: swap the adapter first, then recompute
                // the indexer, which grouped mode always hides.
                BuddyTabPresenter.Events.MODE_UPDATED -> {
                    updateAdapter()
                    updateIndexerVisibility()
                }
                // Gives the adapter the presenter's current request list, then recomputes panel
                // visibility from the presenter flags.
                BuddyTabPresenter.Events.REQUESTS_UPDATED -> {
                    buddyRequestAdapter.setItems(presenter.buddyRequestItems)
                    setVisibilities()
                }
                BuddyTabPresenter.Events.SHOW_TOAST -> toastShort(event.data as String)
                BuddyTabPresenter.Events.SETUP_VISIBILITY -> {
                    setVisibilities()
                    updateIndexerVisibility()
                }
                else -> {
                }
            }
        }
    }

    /**
     * In tablet mode the contact editor opens in the full-screen dialog built by createDialog;
     * otherwise it opens as a screen. Both receive the same bundle.
     */
    private fun goToContactEditScreen(bundle: Bundle) {
        if (isInTabletMode) {
            showDialog(DIALOG_CONTACT_ADD_EDIT, bundle)
        } else {
            coordinator.flow(bundle).goTo(EScreenList.CONTACT_EDIT)
        }
    }

    private fun onBuddyClickedInFlatList(baseItem: BuddyFlatListAdapter.BaseItem.BuddyItem) {
        showDetailsScreen(baseItem.buddy)
    }

    /**
     * Long press does nothing in tablet mode; otherwise the options popup is anchored to the
     * pressed row. The grouped-list handlers below behave the same way.
     */
    private fun onBuddyLongClickedInFlatList(view: View, baseItem: BuddyFlatListAdapter.BaseItem.BuddyItem) {
        if (!isInTabletMode) {
            showOptionsDialog(view, baseItem.buddy)
        }
    }

    private fun onChildClicked(childItem: BuddyGroupAdapter.BaseItemForGroupAdapter.ChildItem) {
        showDetailsScreen(childItem.buddy)
    }

    private fun onChildLongClicked(view: View, childItem: BuddyGroupAdapter.BaseItemForGroupAdapter.ChildItem) {
        if (!isInTabletMode) {
            showOptionsDialog(view, childItem.buddy)
        }
    }

    /**
     * Passed as the push-to-talk callback to both list adapters.
     */
    private fun startOneAtOnePtt(remoteIdentity: PttIdentity) {
        presenter.startOneAtOnePtt(remoteIdentity)
    }

    /**
     * Subscribes to the presenter before starting the adapter; onStop reverses both. The cast
     * relies on onCreate having already installed an adapter through updateAdapter.
     */
    override fun onStart(stateBundle: Bundle?) {
        super.onStart(stateBundle)
        presenter.subscribe(this)
        (buddyRecycler.adapter as BuddyTabAdapter<*>).start()
    }

    /**
     * Saves the layout manager's scroll state under the key onCreate reads back. If no layout
     * manager is set, null is stored.
     */
    override fun onSaveState(outState: Bundle) {
        super.onSaveState(outState)
        val lastVisibleItemState = buddyRecycler.layoutManager?.onSaveInstanceState()
        outState.putParcelable(KEY_BUDDY_TAB_RECYCLER_LAYOUT_STATE, lastVisibleItemState)
    }

    override fun onRestoreState(stateBundle: Bundle) {
        super.onRestoreState(stateBundle)
    }

    /**
     * Unsubscribing stops presenter events from reaching this screen while it is stopped.
     */
    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)
        presenter.unsubscribe()
        (buddyRecycler.adapter as BuddyTabAdapter<*>).stop()
    }

    override fun getTitle(): String? {
        return getString(R.string.tSwitchToBuddies)
    }

    /**
     * The layout manager must exist before updateAdapter installs the list adapter and before the
     * saved scroll state is handed to it. With no saved state, null is passed to the layout
     * manager.
     */
    override fun onCreate(stateBundle: Bundle?) {
        super.onCreate(stateBundle)
        MultiStateViewHelper.setBriaTheme(buddyRecycler)
        buddyRecycler.layoutManager =
            PatchedLinearLayoutManager(activity)
        buddyRequestAdapter = BuddyRequestAdapter(presenter.buddyRequestItems, ::onBuddyRequestClicked, branding)
        buddyRequestRecycler.adapter = buddyRequestAdapter

        updateAdapter()
        val lastVisibleItemState = stateBundle?.getParcelable<Parcelable>(KEY_BUDDY_TAB_RECYCLER_LAYOUT_STATE)
        buddyRecycler.layoutManager?.onRestoreInstanceState(lastVisibleItemState)
        updateAddButtonVisibility()
    }

    /**
     * Recomputes panel visibility from the presenter's current flags each time the screen resumes.
     */
    override fun onResume() {
        super.onResume()
        setVisibilities()
    }

    /**
     * Ends with invalidateMenu so the options menu is rebuilt after every visibility change.
     */
    private fun setVisibilities() {
        // buddy requests are hidden while searching
        buddyRequestRootContainer.visibility =
            if(presenter.isBuddyRequestRecyclerContainerVisible && !isSearchViewOpen) View.VISIBLE else View.GONE
        buddyRequestsButtons.visibility =
            if(presenter.isBuddyRequestButtonsContainerVisible) View.VISIBLE else View.GONE

        invalidateMenu()
    }

    private fun updateIndexerVisibility() {
        // The indexer shows only in flat mode, outside search, and when the flat list's cached
        // data holds more than 10 items. For example, 11 items show it and 10 hide it. In grouped
        // mode or during search the count is never read.
        val showIndexer = presenter.mode != BuddyTabPresenter.Mode.Grouped && !isSearchViewOpen && presenter.flatListAdapterState.cachedData.items.size > 10
        buddyRecycler.setAlphabetIndexerVisibility(showIndexer)
    }

    private fun updateAddButtonVisibility() {
        buttonAdd.setVisible(!isSearchViewOpen)
    }

    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            R.id.buddy_list_add_button -> handleAddPerson()
            R.id.buddy_requests_button_decline_all -> {
                presenter.declineAllBuddyRequests()
            }
            R.id.buddy_requests_button_accept_all -> {
                presenter.acceptAllBuddyRequests()
            }
            else -> {
            }
        }
    }

    /**
     * Only DIALOG_CONTACT_ADD_EDIT is built here, as a full-screen holder around the contact
     * editor carrying the caller's bundle; other ids go to the superclass.
     */
    override fun createDialog(which: Int, data: Bundle?): Dialog? {
        return when (which) {
            DIALOG_CONTACT_ADD_EDIT -> ScreenHolderDialog.builder(activity)
                .screen(EScreenList.CONTACT_EDIT)
                .style(ScreenHolderDialog.STYLE_FULL_SCREEN)
                .bundle(data).build()
            else -> super.createDialog(which, data)
        }
    }

    /**
     * Both result screens are shown without a title; the number chooser uses style 0, while the
     * request actions float. Other screens fall back to the superclass, whose result may be null.
     */
    override fun createDialogForResult(whichScreen: IScreenEnum, data: Bundle): ScreenHolderDialog? {
        var dialog: ScreenHolderDialog? = null
        when (whichScreen) {
            EScreenList.CHOOSE_NUMBER_OF_BUDDY -> dialog = ScreenHolderDialog.builder(activity)
                .screen(EScreenList.CHOOSE_NUMBER_OF_BUDDY)
                .style(0)
                .showTitle(false)
                .bundle(data)
                .build()
            EScreenList.BUDDY_REQUEST_ACTIONS -> dialog = ScreenHolderDialog.builder(activity)
                .screen(EScreenList.BUDDY_REQUEST_ACTIONS)
                .style(ScreenHolderDialog.STYLE_FLOATING)
                .showTitle(false)
                .bundle(data)
                .build()
            else -> dialog = super.createDialogForResult(whichScreen, data)
        }
        return dialog
    }

    /**
     * Each action is checked with the presenter first; if the check fails, the same
     * no-active-account toast appears. Calls and SMS go through chooseNumberForAction with the
     * matching action, while IM is sent at once.
     */
    private fun showOptionsDialog(view: View, buddy: Buddy) {
        val popup = PopupMenu(activity, view, Gravity.CENTER or Gravity.BOTTOM)
        popup.inflate(R.menu.buddy_list_operations)
        popup.onMenuItemClickWithCatch {
            when (it.itemId) {
                R.id.contact_option_view -> showDetailsScreen(buddy)
                R.id.contact_option_edit -> viewEditScreen(buddy)
                R.id.contact_option_audio_call -> {
                    if (presenter.canMakeAudioCall()) {
                        presenter.chooseNumberForAction(buddy, BuddyTabPresenter.LongPressMenuAction.AUDIO_CALL)
                    } else {
                        toastLong(getString(R.string.tNoAccountActive))
                    }
                }
                R.id.contact_option_video_call -> {
                    if (presenter.canMakeVideoCall()) {
                        presenter.chooseNumberForAction(buddy, BuddyTabPresenter.LongPressMenuAction.VIDEO_CALL)
                    } else {
                        toastLong(getString(R.string.tNoAccountActive))
                    }
                }
                R.id.contact_option_im -> {
                    if (presenter.canSendImActiveItem(buddy)) {
                        presenter.sendIm(buddy)
                    } else {
                        toastLong(getString(R.string.tNoAccountActive))
                    }
                }
                R.id.contact_option_sms -> {
                    if (presenter.canSendSMSActiveItem(buddy)) {
                        presenter.chooseNumberForAction(buddy, BuddyTabPresenter.LongPressMenuAction.SEND_SMS)
                    } else {
                        toastLong(getString(R.string.tNoAccountActive))
                    }
                }
                else -> {
                }
            }
        }
        showPopupMenu(popup)
    }

    /**
     * XMPP buddies open their own display screen, keyed by uniqueIdentifier. SIP buddies open the
     * generic contact display with type BUDDIES, sub-type SIP and their contactId. Any other Buddy
     * subtype does nothing.
     */
    private fun showDetailsScreen(buddy: Buddy) {
        if (buddy is XmppBuddy) {
            val args = Bundle()
            args.putString(ARG_KEY_BUDDY_ID, buddy.uniqueIdentifier)
            coordinator.flow(args).goTo(EScreenList.XMPP_BUDDY_DISPLAY)
        } else if (buddy is SipBuddy) {
            val bundle = Bundle()
            bundle.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.BUDDIES)
            bundle.putString("CONTACT_SUB_TYPE", "SIP")
            bundle.putString("CONTACT_ID", buddy.contactId)
            coordinator.flow(bundle).goTo(EScreenList.CONTACT_DISPLAY)
        }
    }

    /**
     * For XMPP buddies, edit opens the same display screen as view. Only SIP buddies reach the
     * contact editor, with ACTION_EDIT added to the display-screen keys.
     */
    private fun viewEditScreen(buddy: Buddy) {
        if (buddy is XmppBuddy) {
            val args = Bundle()
            args.putString(ARG_KEY_BUDDY_ID, buddy.uniqueIdentifier)
            coordinator.flow(args).goTo(EScreenList.XMPP_BUDDY_DISPLAY)
        } else if (buddy is SipBuddy) {
            val bundle = Bundle()
            bundle.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.BUDDIES)
            bundle.putString("CONTACT_SUB_TYPE", "SIP")
            bundle.putString("CONTACT_ID", buddy.contactId)
            bundle.putString(ContactEditPresenter.KEY_SCREEN_ACTION, ContactEditPresenter.ACTION_EDIT)
            goToContactEditScreen(bundle)
        }
    }

    /**
     * With no addable accounts a toast appears, with exactly one its add flow starts at once, and
     * with two or more the account chooser opens; the chooser's result returns through
     * onNewMessageObject.
     */
    private fun handleAddPerson() {
        val size = presenter.getAllBuddyAddableAccounts().size
        if (size == 0) {
            toastShort(R.string.tMissingXmppAndSipAccounts)
        } else if (size == 1) {
            handleAddBuddyScreen(presenter.getAllBuddyAddableAccounts()[0])
        } else {
            handleAccountChooserScreen()
        }
    }

    private fun handleAccountChooserScreen() {
        // The capacity of 2 matches the two entries put below.
        val bundle = Bundle(2)
        bundle.putSerializable("ACCOUNT_FILTER",
                AccountSelectScreen.FilterType.FILTER_IM_ACTIVE_NO_HARDWIRED
        )
        bundle.putString("SCREEN_TITLE", getString(R.string.tChooseAccountRecipient))
        showScreenForResult(EScreenList.ACCOUNT_SELECT, 8, bundle)
    }

    /**
     * A SIP account needs write-contacts permission. Without it, the account is parked in
     * pendingSipAccount and the flow resumes in onRequestPermissionsResult. An XMPP account opens
     * the add screen unless presence is offline, in which case only a toast appears. Accounts of
     * any other type do nothing.
     */
    private fun handleAddBuddyScreen(account: Account) {
        val bundle = Bundle()
        if (account.type === EAccountType.Sip) {
            if (!checkPermission(CP_PERMISSION_WRITE_CONTACTS)) {
                pendingSipAccount = account
                requestPermission(CP_PERMISSION_WRITE_CONTACTS, PERMISSION_REQUEST_WRITE_CONTACTS, activity.getString(R.string.tPermissionContacts))
                return
            }
            bundle.putString(ContactEditPresenter.KEY_SCREEN_ACTION, ContactEditPresenter.ACTION_ADD)
            bundle.putSerializable(
                "CONTACT_TYPE",
                GlobalConstants.EContactsFilterType.BUDDIES
            )
            bundle.putString(ContactEditPresenter.KEY_ACCOUNT_NICKNAME, account.nickname)
            goToContactEditScreen(bundle)
        } else if (account.type === EAccountType.Xmpp) {
            bundle.putString(ARG_KEY_ACCOUNT_IDENTIFIER, account.identifier)
            if (presenter.isPresenceStatusOffline())
                toastShort(getString(R.string.tAddXmppBuddyWhileOffline))
            else
                coordinator.flow(bundle).goTo(EScreenList.XMPP_BUDDY_ADD)
        }
    }

    /**
     * Two senders matter here. The number chooser's result is applied to the action and buddy kept
     * in the presenter from the long-press menu. The contacts root screen relays search open,
     * query and close. Visibility is recomputed after every root-screen message.
     */
    override fun onNewMessage(message: Bundle, sender: IScreenEnum) {
        super.onNewMessage(message, sender)
        if (sender == EScreenList.CHOOSE_NUMBER_OF_BUDDY) {
            val number = message.getString("RESULT_SELECTED_NUMBER")
            val phoneNumber = message.getParcelable<PhoneNumber>("RESULT_SELECTED_PHONE_NUMBER")
            // Calls use the plain number string and SMS uses the PhoneNumber parcelable; either is
            // null if the chooser did not put that key.
            when (presenter.longPressMenuAction) {
                BuddyTabPresenter.LongPressMenuAction.AUDIO_CALL, BuddyTabPresenter.LongPressMenuAction.VIDEO_CALL -> presenter.makeCall(
                    presenter.longPressMenuBuddy,
                    number,
                    presenter.longPressMenuAction
                )
                BuddyTabPresenter.LongPressMenuAction.SEND_IM -> presenter.sendIm(presenter.longPressMenuBuddy)
                BuddyTabPresenter.LongPressMenuAction.SEND_SMS -> presenter.sendSms(presenter.longPressMenuBuddy, phoneNumber)
            }
        } else if (sender == EScreenList.CONTACT_ROOT_SCREEN) {
            //This is a search update messages
            if (message.containsKey(SEARCH_VALUE_KEY)) {
                // Any search value, even an empty one, turns on search mode, which forces the flat
                // list and hides the request panel, the FAB and the indexer.
                setSearchViewOpen(true)
                //Need to keep query list up to date to filter list by keyword
                val searchString = message[SEARCH_VALUE_KEY] as String?
                presenter.initSearch(searchString!!)
            }
            // Close clears the flag and resets the presenter filter with an empty query. A message
            // that carries both the value and close keys opens the search and then closes it, so
            // search ends up off.
            if (message.containsKey(SEARCH_CLOSE_KEY)) {
                setSearchViewOpen(false)
                presenter.initSearch("") //This clears the search filter in list
            }
            if (message.containsKey(SEARCH_CLEAR_KEY)) {
            }
            setVisibilities()
        }
    }

    override fun getBuddyAvailability(): BuddyAvailability {
        return presenter.buddyAvailability
    }

    /**
     * Forwards the online filter to the presenter, then refreshes panel visibility.
     */
    override fun setBuddyAvailability(availability: BuddyAvailability) {
        presenter.subFilterChanged(availability)
        setVisibilities()
    }

    /**
     * An account chooser result is matched by id against the current addable accounts, so an
     * account that is no longer addable is dropped. The result is consumed either way and never
     * reaches the superclass.
     */
    override fun onNewMessageObject(message: Any, sender: IScreenEnum) {
        if (message is AccountSelectScreen.Result) {
            for (account in presenter.getAllBuddyAddableAccounts()) {
                if (account.id == message.account.id) {
                    handleAddBuddyScreen(account)
                    break
                }
            }
            return
        }
        super.onNewMessageObject(message, sender)
    }

    /**
     * Only the first grant result is checked. On API 26 and later, a granted write-contacts
     * permission is followed by a read-contacts request. The parked account is read and cleared
     * before the loop, so later grants do not reuse it. The add screen opens only if that account
     * is still an addable SIP account, and since the permission is now held, handleAddBuddyScreen
     * navigates instead of asking again.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val isWriteContactPermission = permissions.firstOrNull() == CP_PERMISSION_WRITE_CONTACTS
                if (isWriteContactPermission) {
                    requestPermission(CP_PERMISSION_READ_CONTACTS, PERMISSION_REQUEST_READ_CONTACT, getString(R.string.tPermissionContacts))
                }
            }
            // Only the write-contacts request resumes the add flow; the follow-up read request
            // does not. The add screen is opened only for the SIP account picked earlier.
            if (requestCode == PERMISSION_REQUEST_WRITE_CONTACTS) {
                val pendingId = pendingSipAccount?.id
                pendingSipAccount = null
                for (account in presenter.getAllBuddyAddableAccounts()) {
                    if (account.type === EAccountType.Sip && account.id == pendingId) {
                        handleAddBuddyScreen(account)
                    }
                }
            }
        } else if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_DENIED) {
            debug("CP_PERMISSION_WRITE_CONTACTS Not Granted")
        }
    }

    /**
     * Opens the floating request-actions dialog for result, identified only by the request's URI.
     */
    private fun onBuddyRequestClicked(buddyRequest: BuddyRequest) {
        val bundle = Bundle()
        bundle.putString("BUDDY_REQUEST_URI", buddyRequest.uri)
        showScreenForResult(EScreenList.BUDDY_REQUEST_ACTIONS, bundle)
    }

    /**
     * toggle only asks the presenter to change mode; the list itself is rebuilt in the
     * MODE_UPDATED handler.
     */
    override fun isGrouped(): Boolean {
        return presenter.mode == BuddyTabPresenter.Mode.Grouped
    }

    override fun toggle() {
        presenter.toggleMode()
    }

    /**
     * Flat mode and any open search use BuddyFlatListAdapter; grouped mode outside search uses
     * BuddyGroupAdapter. The adapter is rebuilt only when the wanted class differs from the
     * current one. For example, opening search in grouped mode swaps group for flat, and closing
     * it swaps back. The old adapter is stopped before the new one is set and started. Adapter
     * state objects are taken from the presenter rather than held here.
     */
    private fun updateAdapter() {
        val adapter = buddyRecycler.adapter
        val wantedAdapterClass: Class<*> = when (presenter.mode) {
            BuddyTabPresenter.Mode.FlatList -> BuddyFlatListAdapter::class.java
            BuddyTabPresenter.Mode.Grouped -> if(isSearchViewOpen) BuddyFlatListAdapter::class.java else
                BuddyGroupAdapter::class.java
        }
        // On the first call the adapter is null, so its class never matches and an adapter is
        // always created; the safe cast then skips the stop.
        if (adapter?.javaClass != wantedAdapterClass) {
            (adapter as? BuddyTabAdapter<*>)?.stop()
            val newAdapter = if (wantedAdapterClass == BuddyFlatListAdapter::class.java)
                BuddyFlatListAdapter(
                    presenter.flatListAdapterState,
                    presenter.getFlatListItems(),
                    ::onBuddyClickedInFlatList,
                    ::onBuddyLongClickedInFlatList,
                    ::startOneAtOnePtt, branding
                )
            else BuddyGroupAdapter(
                presenter.getGroupViewItems(),
                ::onChildClicked,
                ::onChildLongClicked,
                ::startOneAtOnePtt, branding,
                presenter.groupedAdapterState
            )
            buddyRecycler.adapter = newAdapter
            newAdapter.start()
        }
    }

    companion object {
        private val TAG = BuddyTabScreen::class.java.simpleName
        private const val ARG_KEY_BUDDY_ID = "KEY_BUDDY_ID"
        private const val ARG_KEY_ACCOUNT_IDENTIFIER = "KEY_ACCOUNT_IDENTIFIER"
        private const val DIALOG_CONTACT_ADD_EDIT = 13500418
        /**
         * Raw platform permission names, passed to checkPermission and requestPermission.
         */
        private const val CP_PERMISSION_WRITE_CONTACTS = "android.permission.WRITE_CONTACTS"
        private const val CP_PERMISSION_READ_CONTACTS = "android.permission.READ_CONTACTS"
        /**
         * Matched against requestCode in onRequestPermissionsResult to resume the SIP add flow.
         */
        private const val PERMISSION_REQUEST_WRITE_CONTACTS = 145
        private const val PERMISSION_REQUEST_READ_CONTACT = 999
        private const val SEARCH_VALUE_KEY = "SEARCH_VALUE_KEY"
        private const val SEARCH_CLOSE_KEY = "SEARCH_CLOSE_KEY"
        private const val SEARCH_CLEAR_KEY = "SEARCH_CLEAR_KEY"
        const val KEY_BUDDY_KEY = "IN_BUDDY_KEY"
        const val KEY_IS_SIP_BUDDY = "IS_SIP_BUDDY"
        /**
         * Bundle key for the buddy list's saved scroll state, written in onSaveState and read in
         * onCreate.
         */
        const val KEY_BUDDY_TAB_RECYCLER_LAYOUT_STATE = "BUDDY_TAB_RECYCLER_LAYOUT_STATE"
    }
}
