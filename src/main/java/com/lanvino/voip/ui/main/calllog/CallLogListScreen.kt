/*
 * Shows the call log list and turns the presenter's checks and events into menus, dialogs,
 * navigation, toasts and list updates. Row clicks and menu choices go to the presenter by row
 * position. Contact actions first need both READ_CONTACTS and WRITE_CONTACTS; when a request is
 * needed, onRequestPermissionsResult resumes the action using the two saved position fields, which
 * are also kept across state save and restore. Dialogs are built on demand: each show helper calls
 * showDialog with a numeric id and a bundle, and createDialog turns that id back into a dialog. On
 * tablets the contact screens open as dialogs, while on phones the coordinator navigates to them.
 */
package com.lanvino.voip.ui.main.calllog

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.ContextMenu
import android.view.Menu as AndroidMenu
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AlertDialog

import com.lanvino.common.permission.PermissionRequestCode.CP_PERMISSION_ADD_CONTACT_FROM_CALLLOG_LIST
import com.lanvino.common.permission.PermissionRequestCode.CP_PERMISSION_UPDATE_CONTACT_FROM_CALLLOG_LIST
import com.lanvino.common.permission.PermissionRequestCode.CP_PERMISSION_VIEW_CONTACT_FROM_CALLLOG_LIST
import com.lanvino.common.permission.PermissionRequestCode.CP_PERMISSION_WRITE_CONTACTS_FROM_CALLLOG_LIST
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EScreenList
import com.lanvino.voip.ui.shared.helpers.TabletListSelectionHelper

/**
 * Implements call log list screen.
 */
@Layout(R.layout.calllog_list_screen)
@Menu(R.menu.call_log_list_menu)
open class CallLogListScreen<Presenter : CallLogListPresenter> : CallLogAbstractScreen<Presenter>() {
    /**
     * Receives the saved state in onCreate through checkForFlags before the screen is used.
     */
    private val mTabletListSelectionHelper = TabletListSelectionHelper()
    /**
     * Row position of the last long press, or -1 when there is none. It is set each time a context
     * menu is built, and every context menu action, plus the permission results for the view, add
     * and update codes, reads it later.
     */
    private var mLastLongClickedItemPosition: Int = -1
    /**
     * Row position of the last contact button click, or -1 when there is none. Only
     * onContactButtonClicked sets it, and only the WRITE_CONTACTS permission result reads it.
     */
    private var mLastClickedItemContactPosition: Int = -1

    // The context menu position and the last clicked contact action position are kept in the screen
    // (and saved with its state), because the chosen action or the permission result arrives later,
    // when the presenter data may already differ from what the user picked.

    private val mOnCreateContextMenuListener: (ContextMenu, View, ContextMenu.ContextMenuInfo?, Int) -> MenuItem = { menu, _, _, position ->
        mLastLongClickedItemPosition = position
        menu.setHeaderTitle(presenter.getContextMenuTitle(position))
        when {
            // The three branches are exclusive and are tried in order, so a row that is both a PTT
            // group and conference-only gets only the PTT Delete item. PTT Delete uses its own id
            // so the click goes to deletePttCall. In every branch the Delete item is added last,
            // and it is the MenuItem this lambda returns.
            presenter.isPttGroup(position) -> menu.add(AndroidMenu.NONE, PTT_CONTEXT_MENU_DELETE, AndroidMenu.NONE, R.string.tDelete).setOnMenuItemClickListener(mOnContextMenuItemClickListener)
            // Conference-only rows can offer join and create-again, each only if the presenter
            // allows it for this position. Delete is always added for these rows.
            presenter.isMenuOnlyConferenceRelatedActionsAllowed(position) -> {
                if (presenter.isMenuConferenceCallEnabled(position)) {
                    menu.add(AndroidMenu.NONE, CONTEXT_MENU_CONFERENCE_CALL, AndroidMenu.NONE, R.string.tCallLog_JoinConference)
                            .setOnMenuItemClickListener(mOnContextMenuItemClickListener)
                }

                if (presenter.isMenuHostedConferenceCallEnabled(position)) {
                    menu.add(AndroidMenu.NONE, CONTEXT_MENU_HOSTED_CONFERENCE_CALL, AndroidMenu.NONE, R.string.tCollab_CreateNewConferenceAgain)
                            .setOnMenuItemClickListener(mOnContextMenuItemClickListener)
                }

                menu.add(AndroidMenu.NONE, CONTEXT_MENU_DELETE, AndroidMenu.NONE, R.string.tDelete)
                        .setOnMenuItemClickListener(mOnContextMenuItemClickListener)
            }
            else -> {
                // Regular rows get each optional action only when its presenter check passes for
                // this position. All items share the NONE order, so they appear in the order they
                // are added here.
                if (presenter.isMenuCallEnabled(position)) {
                    menu.add(AndroidMenu.NONE, CONTEXT_MENU_CALL, AndroidMenu.NONE, R.string.callLog).setOnMenuItemClickListener(mOnContextMenuItemClickListener)
                }
                if (presenter.isMenuAddContactEnabled(position)) {
                    menu.add(AndroidMenu.NONE, CONTEXT_MENU_ADD_CONTACT, AndroidMenu.NONE, R.string.addLogToContacts).setOnMenuItemClickListener(mOnContextMenuItemClickListener)
                }
                if (presenter.isMenuViewContactEnabled(position)) {
                    menu.add(AndroidMenu.NONE, CONTEXT_MENU_VIEW_CONTACT, AndroidMenu.NONE, R.string.viewLogContactDetails).setOnMenuItemClickListener(mOnContextMenuItemClickListener)
                }
                if (presenter.isMenuUpdateContactEnabled(position)) {
                    menu.add(AndroidMenu.NONE, CONTEXT_MENU_UPDATE_CONTACT, AndroidMenu.NONE, R.string.updateExistingLogContactDetails).setOnMenuItemClickListener(mOnContextMenuItemClickListener)
                }
                if (presenter.isMenuSendSmsEnabled(position)) {
                    menu.add(AndroidMenu.NONE, CONTEXT_MENU_SEND_SMS, AndroidMenu.NONE, R.string.tSendSms).setOnMenuItemClickListener(mOnContextMenuItemClickListener)
                }
                if (presenter.isMenuSendImEnabled(position)) {
                    menu.add(AndroidMenu.NONE, CONTEXT_MENU_SEND_IM, AndroidMenu.NONE, R.string.tBuddySendIM).setOnMenuItemClickListener(mOnContextMenuItemClickListener)
                }
                if (presenter.isMenuVideoCallEnabled(position)) {
                    menu.add(AndroidMenu.NONE, CONTEXT_MENU_VIDEO_CALL, AndroidMenu.NONE, R.string.videoCallLog).setOnMenuItemClickListener(mOnContextMenuItemClickListener)
                }
                if (presenter.isMenuTransferCallEnabled(position)) {
                    menu.add(AndroidMenu.NONE, CONTEXT_MENU_TRANSFER_CALL, AndroidMenu.NONE, R.string.callTransferLog).setOnMenuItemClickListener(mOnContextMenuItemClickListener)
                }
                if (presenter.isMenuPrefixCallEnabled(position)) {
                    menu.add(AndroidMenu.NONE, CONTEXT_MENU_PREFIX_CALL, AndroidMenu.NONE, R.string.tPrefixCall).setOnMenuItemClickListener(mOnContextMenuItemClickListener)
                }
                if (presenter.isMenuBlockOperationAllow(position)) {
                    menu.add(AndroidMenu.NONE, CONTEXT_MENU_BLOCK, AndroidMenu.NONE, R.string.tBlock).setOnMenuItemClickListener(mOnContextMenuItemClickListener)
                }
                if (presenter.isMenuUnBlockOperationAllow(position)) {
                    menu.add(AndroidMenu.NONE, CONTEXT_MENU_UNBLOCK, AndroidMenu.NONE, R.string.tUnBlock).setOnMenuItemClickListener(mOnContextMenuItemClickListener)
                }

                // Delete is added unconditionally, so a regular row's menu always has at least
                // this item.
                menu.add(AndroidMenu.NONE, CONTEXT_MENU_DELETE, AndroidMenu.NONE, R.string.tDelete).setOnMenuItemClickListener(mOnContextMenuItemClickListener)
            }
        }
    }

    /**
     * Reads the row from mLastLongClickedItemPosition, not from the MenuItem, so it relies on the
     * create listener having stored the position when this menu was built. It is declared after
     * that listener, but the listener only reads it when a menu is built, after construction has
     * finished. Known ids return true to consume the click. Unknown ids return false so other
     * handlers can still act.
     */
    private val mOnContextMenuItemClickListener: MenuItem.OnMenuItemClickListener = MenuItem.OnMenuItemClickListener {
        val id = it.itemId
        when (id) {
            CONTEXT_MENU_DELETE -> presenter.onMenuDelete(mLastLongClickedItemPosition)
            CONTEXT_MENU_CALL -> presenter.onMenuCall(mLastLongClickedItemPosition)
            // The presenter is called right away only if both contacts permissions are already
            // held. Otherwise the request code records which action onRequestPermissionsResult
            // should resume, and the click still counts as handled.
            CONTEXT_MENU_ADD_CONTACT -> {
                // Check permission for contacts
                if (checkOrRequestContactsPermission(CP_PERMISSION_ADD_CONTACT_FROM_CALLLOG_LIST)) {
                    presenter.onMenuAddContact(mLastLongClickedItemPosition)
                }
            }
            CONTEXT_MENU_VIEW_CONTACT -> {
                if (checkOrRequestContactsPermission(CP_PERMISSION_VIEW_CONTACT_FROM_CALLLOG_LIST)) {
                    presenter.onMenuViewContact(mLastLongClickedItemPosition)
                }
            }
            CONTEXT_MENU_UPDATE_CONTACT -> {
                if (checkOrRequestContactsPermission(CP_PERMISSION_UPDATE_CONTACT_FROM_CALLLOG_LIST)) {
                    presenter.onMenuUpdateContact(mLastLongClickedItemPosition)
                }
            }
            CONTEXT_MENU_UNBLOCK -> presenter.onMenuUnblockAction(mLastLongClickedItemPosition)
            CONTEXT_MENU_SEND_SMS -> presenter.onMenuSendSms(mLastLongClickedItemPosition)
            CONTEXT_MENU_SEND_IM -> presenter.onMenuSendIm(mLastLongClickedItemPosition)
            CONTEXT_MENU_VIDEO_CALL -> presenter.onMenuVideoCall(mLastLongClickedItemPosition)
            CONTEXT_MENU_TRANSFER_CALL -> presenter.onMenuTransferCall(mLastLongClickedItemPosition)
            CONTEXT_MENU_PREFIX_CALL -> presenter.onMenuPrefixCall(mLastLongClickedItemPosition)
            CONTEXT_MENU_CONFERENCE_CALL -> presenter.onMenuConferenceCall(mLastLongClickedItemPosition)
            // Unlike the other actions, this one does not pass the row position to the presenter.
            CONTEXT_MENU_HOSTED_CONFERENCE_CALL -> presenter.onMenuHostedConferenceCall()
            CONTEXT_MENU_BLOCK -> presenter.onMenuBlockAction(mLastLongClickedItemPosition)
            PTT_CONTEXT_MENU_DELETE -> presenter.deletePttCall(mLastLongClickedItemPosition)
            PTT_CONTEXT_MENU_CALL -> TODO("IMPLEMENT")
            else -> return@OnMenuItemClickListener false
        }

        true
    }

    /**
     * Lets the base class handle the event first, then dispatches on the type. Each type expects
     * its own payload: a Pair of position and count for expand and collapse, a String, Int or
     * Bundle for the others.
     */
    override fun onPresenterEvent(event: PresenterEvent) {
        super.onPresenterEvent(event)
        when (event.type) {
            CallLogListPresenter.Events.DATA_SET_EXPANDED -> {
                // A payload that is not a Pair ends handling quietly. Each element is then cast to
                // Int, in the order first position, then count.
                val (first, second) = event.data as? Pair<*, *> ?: return
                dataSetExpanded(first as Int, second as Int)
            }
            CallLogListPresenter.Events.DATA_SET_COLLAPSED -> {
                val (first, second) = event.data as? Pair<*, *> ?: return
                dataSetCollapsed(first as Int, second as Int)
            }
            CallLogListPresenter.Events.SHOW_CALL_REMINDER -> {
                // These payloads are cast with a plain `as`, so a payload of the wrong type throws
                // ClassCastException instead of being skipped.
                showCallReminderDialog(event.data as String)
            }
            CallLogListPresenter.Events.SHOW_CONFERENCE_CALL_CONFIRMATION -> {
                showConferenceCallConfirmationDialog(event.data as Int)
            }
            CallLogListPresenter.Events.SHOW_HOSTED_CONFERENCE_CALL_CONFIRMATION -> {
                showHostedConferenceCallConfirmationDialog(event.data as Int)
            }
            CallLogListPresenter.Events.SHOW_WEB_VIEW -> {
                showWebViewActivity(event.data as String)
            }
            CallLogListPresenter.Events.SHOW_PHONE_NUMBER_ACTION_PICKER -> {
                showPhoneNumberActionPicker(event.data as Bundle)
            }
            CallLogListPresenter.Events.SHOW_CONTACT_PICKER -> {
                // The Int payload is the row whose contact is to be updated. It travels to the
                // picker and comes back through onNewMessage.
                showContactPickerScreen(event.data as Int)
            }
            CallLogListPresenter.Events.SHOW_CONTACT_EDIT -> {
                showContactEditScreen(event.data as Bundle)
            }
            CallLogListPresenter.Events.SHOW_CONTACT_DETAILS -> {
                showContactDetailsScreen(event.data as Bundle)
            }
            CallLogListPresenter.Events.SHOW_BUDDY_DETAILS -> {
                showBuddyDetailsScreen(event.data as Bundle)
            }
            CallLogListPresenter.Events.SHOW_CONVERSATION -> {
                showConversationScreen(event.data as Bundle)
            }
            CallLogListPresenter.Events.SHOW_CALL_LOG_DETAILS -> {
                showCallLogDetailsScreen(event.data as Bundle)
            }
            CallLogListPresenter.Events.SHOW_TOAST -> {
                toastShort(event.data as String)
            }
        }
    }

    /**
     * Always returns CallLogListPresenter's class. The cast to Class<out Presenter> is not checked
     * at runtime, so a subclass bound to a narrower Presenter has to override this.
     */
    @Suppress("UNCHECKED_CAST")
    override fun getPresenterClass(): Class<out Presenter>? {
        return CallLogListPresenter::class.java as Class<out Presenter>
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The tag is the string resource id itself, an Int, not the resolved text.
        layout.tag = R.string.tCallLogMasterScreenTag
        // Every row long press now goes through mOnCreateContextMenuListener with that row's
        // position, which is how the long-clicked position gets recorded.
        mAdapter.menuListener = mOnCreateContextMenuListener

        mTabletListSelectionHelper.checkForFlags(savedInstanceState)
    }

    override fun onGroupClicked(position: Int) {
        presenter.onItemClicked(position)
    }

    override fun onCallButtonClicked(position: Int) {
        presenter.onItemCallButtonClicked(position)
    }

    override fun onContactButtonClicked(position: Int) {
        // Kept for CP_PERMISSION_WRITE_CONTACTS_FROM_CALLLOG_LIST, where creating the contact waits
        // for the contacts permission.
        mLastClickedItemContactPosition = position
        presenter.onItemContactButtonClicked(position)
    }

    override fun onItemDeleteRecordButtonClicked(position: Int) {
        presenter.onItemDeleteCallRecordButtonClicked(position)
    }

    override fun onItemSaveRecordButtonClicked(position: Int) {
        presenter.onItemSaveCallRecordButtonClicked(position)
    }

    override fun onItemShareRecordButtonClicked(position: Int) {
        presenter.onItemShareCallRecordButtonClicked(position)
    }

    override fun onItemPlayRecordButtonClicked(position: Int) {
        presenter.onItemPlayCallRecordButtonClicked(position)
    }

    /**
     * Both positions are written before super, so a pending permission result can still find its
     * row after the screen is recreated.
     */
    override fun onSaveState(outState: Bundle) {
        outState.putInt(KEY_LAST_LONG_CLICKED_ITEM_POS, mLastLongClickedItemPosition)
        outState.putInt(KEY_LAST_CLICKED_ITEM_CONTACT_POS, mLastClickedItemContactPosition)
        super.onSaveState(outState)
    }

    override fun doRestoreState(state: Bundle?) {
        super.doRestoreState(state)
        // A null state or a missing key both give -1, which onRequestPermissionsResult treats as
        // nothing pending.
        mLastLongClickedItemPosition = state?.getInt(KEY_LAST_LONG_CLICKED_ITEM_POS, -1)
                ?: -1
        mLastClickedItemContactPosition = state?.getInt(KEY_LAST_CLICKED_ITEM_CONTACT_POS, -1)
                ?: -1
    }

    /**
     * Removes the options menu items of R.menu.call_log_list_menu whose presenter flags are false.
     * Items whose flags are true stay as the base class left them.
     */
    override fun updateMenuItems(menu: AndroidMenu, whatToUpdate: String?) {
        super.updateMenuItems(menu, whatToUpdate)

        if (!presenter.isMenuDeleteAllEnabled) {
            menu.removeItem(R.id.call_log_list_delete_all)
        }

        if (!presenter.isMenuDeleteMissedEnabled) {
            menu.removeItem(R.id.call_log_list_delete_missed)
        }

        if (!presenter.isMenuDeleteConferenceEnabled) {
            menu.removeItem(R.id.call_log_list_delete_conference)
        }
    }

    /**
     * Only the three delete items are handled here. The `||` short-circuits, so super is called
     * only for ids not handled above.
     */
    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        var handled = false
        when (menuItem.itemId) {
            R.id.call_log_list_delete_all -> {
                presenter.onMenuDeleteAll()
                handled = true
            }
            R.id.call_log_list_delete_missed -> {
                presenter.onMenuDeleteMissed()
                handled = true
            }
            R.id.call_log_list_delete_conference -> {
                presenter.onMenuDeleteConference()
                handled = true
            }
        }

        return handled || super.onMenuItemClick(menuItem)
    }

    /**
     * Only replies from CONTACT_PICKER are used. They carry KEY_ITEM_POSITION, the key
     * showContactPickerScreen sends to the picker.
     */
    override fun onNewMessage(message: Bundle, sender: IScreenEnum) {
        super.onNewMessage(message, sender)

        if (sender === EScreenList.CONTACT_PICKER) {
            val index = message.getInt("KEY_ITEM_POSITION", -1)
            val contacts = message.getStringArrayList("contacts_ids")
            // Only the first id is used, which fits the picker being opened with
            // max_number_of_choices 1. A missing list gives an empty id, and the check below
            // ignores it.
            val contactId = contacts?.get(0) ?: ""

            // Both a real row and a non-empty id are needed. For example, index 4 with id "17"
            // updates row 4, while index -1 does nothing.
            if (index != -1 && contactId.isNotEmpty()) {
                presenter.onContactForUpdateSelected(contactId, index)
            }
        }
    }

    /**
     * Each id here is one that a show helper or goTo passes to showDialog in this screen. Any
     * other id goes to the base class.
     */
    override fun createDialog(id: Int, data: Bundle?): Dialog? {
        return when (id) {
            // Phone number action picker
            3308 -> {
                // Hosts the phone action screen as a bottom sheet and passes the presenter's
                // bundle through unchanged.
                ScreenHolderDialog.builder(activity)
                        .screen(EScreenList.PHONE_ACTION_SELECT)
                        .bottomSheet()
                        .bundle(data)
                        .build()
            }
            // Call reminder
            3300 -> {
                // The message comes from the bundle built in showCallReminderDialog. A null bundle
                // gives a dialog without a message.
                return AlertDialog.Builder(activity as Context)
                        .setTitle(R.string.tCallReminder)
                        .setMessage(data?.getString(KEY_CALL_REMINDER_MESSAGE))
                        .setNeutralButton(R.string.tOk, null)
                        .setCancelable(true)
                        .create()
            }
            // Hosted conference call confirmation
            3303 -> {
                // Confirming calls the presenter without a position. Cancelling, or the negative
                // button, does nothing.
                return AlertDialog.Builder(activity as Context)
                        .setTitle(R.string.tCollab_AnotherConferenceTitle)
                        .setMessage(R.string.tCollab_AnotherConferenceText)
                        .setPositiveButton(R.string.tCollab_AnotherConferencePositive) { _, _ ->
                            presenter.onHostedConferenceCallConfirmed()
                        }
                        .setNegativeButton(R.string.tCollab_AnotherConferenceNegative, null)
                        .setCancelable(true)
                        .create()
            }
            // Conference call confirmation
            3304 -> {
                // The position is read only when the user confirms. getInt here has no default, so
                // a bundle without the key yields 0, and only a null bundle yields -1.
                return AlertDialog.Builder(activity as Context)
                        .setTitle(R.string.tCollab_AnotherConferenceTitle)
                        .setMessage(R.string.tCollab_AnotherConferenceText)
                        .setPositiveButton(R.string.tCollab_AnotherConferencePositive) { _, _ ->
                            presenter.onConferenceCallConfirmed(
                                    data?.getInt("KEY_ITEM_POSITION") ?: -1
                            )
                        }
                        .setNegativeButton(R.string.tCollab_AnotherConferenceNegative, null)
                        .setCancelable(true)
                        .create()
            }
            // These three ids are the ones goTo passes in tablet mode, so each bundle reaches the
            // hosted screen unchanged.
            3305 -> return createScreenHolderDialog(EScreenList.CONTACT_DISPLAY, 6, data)
            3306 -> return createScreenHolderDialog(EScreenList.XMPP_BUDDY_DISPLAY, 6, data)
            3307 -> return createScreenHolderDialog(EScreenList.CONTACT_EDIT, 4, data)
            else -> super.createDialog(id, data)
        }
    }

    /**
     * Builds a titleless holder dialog that shows the given screen with the given style and
     * bundle.
     */
    private fun createScreenHolderDialog(screen: EScreenList, style: Int, bundle: Bundle?): Dialog {
        return ScreenHolderDialog.builder(activity)
                .screen(screen)
                .style(style)
                .showTitle(false)
                .bundle(bundle)
                .build()
    }

    /**
     * The bundle is sized for its single entry, the reminder text that createDialog reads under
     * KEY_CALL_REMINDER_MESSAGE.
     */
    private fun showCallReminderDialog(reminderMsg: String) {
        val args = Bundle(1)
        args.putString(KEY_CALL_REMINDER_MESSAGE, reminderMsg)
        showDialog(3300, args)
    }

    /**
     * Puts the row under KEY_ITEM_POSITION, which the confirm button of dialog 3304 reads back.
     */
    private fun showConferenceCallConfirmationDialog(position: Int) {
        val args = Bundle(1)
        args.putInt("KEY_ITEM_POSITION", position)
        showDialog(3304, args)
    }

    private fun showHostedConferenceCallConfirmationDialog(position: Int) {
        val args = Bundle(1)
        args.putInt("KEY_ITEM_POSITION", position)
        showDialog(3303, args)
    }

    private fun showWebViewActivity(link: String) {
        // The link is opened with ACTION_VIEW, so any installed app that handles the link's URI
        // can open it.
        val viewCollabConferenceIntent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
        // Starting an intent that nothing can resolve would throw ActivityNotFoundException.
        // Checking first turns that case into a logged warning.
        if (!AndroidUtils.canHandleIntent(viewCollabConferenceIntent, activity as Context)) {
            Log.w(TAG, "Can't handle intent $viewCollabConferenceIntent")
            return
        }
        activity.startActivity(viewCollabConferenceIntent)
    }

    private fun showPhoneNumberActionPicker(data: Bundle) {
        showDialog(3308, data)
    }

    /**
     * Asks for a single choice and opens the picker for a result. The reply is handled in
     * onNewMessage, which checks this sender and the KEY_ITEM_POSITION key.
     */
    private fun showContactPickerScreen(itemPosition: Int) {
        val data = Bundle(2)
        data.putInt("KEY_ITEM_POSITION", itemPosition)
        data.putInt("max_number_of_choices", 1)
        showScreenForResult(EScreenList.CONTACT_PICKER, data)
    }

    private fun showContactEditScreen(data: Bundle) {
        // Editing waits for the contacts permission. If it is not yet held, the request resumes the
        // action as adding a contact for the contact button position.
        if (checkOrRequestContactsPermission(CP_PERMISSION_WRITE_CONTACTS_FROM_CALLLOG_LIST)) {
            // Runs only when both contacts permissions are already held. Otherwise the action
            // waits for the permission result.
            goTo(EScreenList.CONTACT_EDIT, 3307, data)
        }
    }

    private fun showContactDetailsScreen(data: Bundle) {
        goTo(EScreenList.CONTACT_DISPLAY, 3305, data)
    }

    private fun showBuddyDetailsScreen(data: Bundle) {
        goTo(EScreenList.XMPP_BUDDY_DISPLAY, 3306, data)
    }

    private fun showConversationScreen(data: Bundle) {
        // Conversation and call log details always navigate through the coordinator, on tablets as
        // well, unlike the screens that go through goTo.
        coordinator.flow(data).goTo(EScreenList.CONVERSATION)
    }

    private fun showCallLogDetailsScreen(data: Bundle) {
        coordinator.flow(data).goTo(EScreenList.CALL_LOG_DETAILS)
    }

    // Tablets show the screen as a dialog, phones navigate to it
    private fun goTo(screen: EScreenList, screenId: Int, data: Bundle) {
        // screenId must be one of the ids createDialog maps to a holder dialog; otherwise the
        // tablet path falls through to the base class.
        if (isInTabletMode) {
            showDialog(screenId, data)
        } else {
            coordinator.flow(data).goTo(screen)
        }
    }

    /**
     * Replaces the adapter's items with the presenter's current grouped list, then reports only
     * the inserted range so the RecyclerView animates just the new rows. For example, position 5
     * with count 3 inserts rows 5 to 7.
     */
    private fun dataSetExpanded(position: Int, count: Int) {
        mAdapter.clearItems()
        mAdapter.setItems(presenter.mGroupedList)
        // The items have to be replaced before this notify, so the adapter's size already includes
        // the inserted range when the RecyclerView asks for it.
        mAdapter.notifyItemRangeInserted(position, count)

        // New items shown, scroll for view changed/inserted items
        if (position > mLinearLayoutManager.findLastCompletelyVisibleItemPosition()) {
            // Runs only when the first new row starts below the last fully visible row. For
            // example, with row 9 last fully visible and position 12, the list scrolls to row 12.
            mRecyclerView.scrollToPosition(position)
        }
    }

    /**
     * Mirrors dataSetExpanded with a removal range. It does not scroll, because the removed rows
     * start at the group that was tapped.
     */
    private fun dataSetCollapsed(position: Int, count: Int) {
        mAdapter.clearItems()
        mAdapter.setItems(presenter.mGroupedList)
        mAdapter.notifyItemRangeRemoved(position, count)
    }

    /**
     * Returns true only when both WRITE_CONTACTS and READ_CONTACTS are already granted. If either
     * was denied with never-ask checked, it shows a toast and makes no request. Otherwise it
     * requests both with a rationale and returns false, so the caller must wait for
     * onRequestPermissionsResult, where requestCode picks the action to resume.
     */
    private fun checkOrRequestContactsPermission(requestCode: Int): Boolean {
        if (checkPermission(Manifest.permission.WRITE_CONTACTS) && checkPermission(Manifest.permission.READ_CONTACTS)) {
            return true
        } else if (isPermissionNeverAskChecked(Manifest.permission.WRITE_CONTACTS)) {
            toastLong(getString(R.string.tContactsNoPermission))
        } else if (isPermissionNeverAskChecked(Manifest.permission.READ_CONTACTS)) {
            toastLong(getString(R.string.tContactsNoPermission))
        } else {
            requestMultiplePermissions(
                    setOf(Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS),
                    requestCode,
                    getString(R.string.tPermissionContacts)
            )
        }
        return false
    }

    /**
     * The base class sees every result first, including codes this screen does not handle.
     */
    override fun onRequestPermissionsResult(code: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(code, permissions, grantResults)

        // No item was picked, so there is no pending action to resume
        if (mLastLongClickedItemPosition == -1 &&
            mLastClickedItemContactPosition == -1
        ) return

        // Only the first entry of grantResults is checked. An empty array, as Android returns for
        // an interrupted request, gives null, and nothing is resumed.
        val result = grantResults.firstOrNull()
        if (result == PackageManager.PERMISSION_GRANTED) {
            // Each code must match the one passed to checkOrRequestContactsPermission by the
            // action that was waiting. CP_PERMISSION_WRITE_CONTACTS_FROM_CALLLOG_LIST resumes with the
            // contact button position; the others use the long-clicked position.
            when (code) {
                CP_PERMISSION_VIEW_CONTACT_FROM_CALLLOG_LIST -> presenter
                        .onMenuViewContact(mLastLongClickedItemPosition)
                CP_PERMISSION_ADD_CONTACT_FROM_CALLLOG_LIST -> presenter
                        .onMenuAddContact(mLastLongClickedItemPosition)
                // A granted update permission resumes by opening the contact picker for the
                // long-clicked row. The update itself then continues through onNewMessage.
                CP_PERMISSION_UPDATE_CONTACT_FROM_CALLLOG_LIST -> showContactPickerScreen(mLastLongClickedItemPosition)
                CP_PERMISSION_WRITE_CONTACTS_FROM_CALLLOG_LIST -> presenter
                        .onMenuAddContact(mLastClickedItemContactPosition)
            }
        }
    }

    /**
     * The context menu ids 1 to 16 are distinct so the click listener's when can tell them apart.
     * CONTEXT_MENU_DELETE is the only one visible outside this class.
     */
    companion object {
        private const val TAG = "CallLogListScreen"
        const val CONTEXT_MENU_DELETE = 1
        private const val CONTEXT_MENU_CALL = 2
        private const val CONTEXT_MENU_ADD_CONTACT = 3
        private const val CONTEXT_MENU_VIEW_CONTACT = 4
        private const val CONTEXT_MENU_UPDATE_CONTACT = 5
        private const val CONTEXT_MENU_SEND_SMS = 6
        private const val CONTEXT_MENU_SEND_IM = 7
        private const val CONTEXT_MENU_VIDEO_CALL = 8
        private const val CONTEXT_MENU_TRANSFER_CALL = 9
        private const val CONTEXT_MENU_PREFIX_CALL = 10
        private const val CONTEXT_MENU_CONFERENCE_CALL = 11
        private const val CONTEXT_MENU_HOSTED_CONFERENCE_CALL = 12
        private const val CONTEXT_MENU_BLOCK = 13
        private const val CONTEXT_MENU_UNBLOCK = 14
        private const val PTT_CONTEXT_MENU_DELETE = 15
        private const val PTT_CONTEXT_MENU_CALL = 16
        /**
         * Bundle keys for the two saved positions and the reminder text. They only have to match
         * between their own put and get calls in this class.
         */
        private const val KEY_LAST_LONG_CLICKED_ITEM_POS = "KEY_LAST_LONG_CLICKED_ITEM_POS"
        private const val KEY_LAST_CLICKED_ITEM_CONTACT_POS = "KEY_LAST_CLICKED_ITEM_CONTACT_POS"
        private const val KEY_CALL_REMINDER_MESSAGE = "KEY_CALL_REMINDER_MESSAGE"
    }
}
