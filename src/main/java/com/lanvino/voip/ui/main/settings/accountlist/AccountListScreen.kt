/*
 * Shows the configured accounts in a RecyclerView and passes every user action on them to
 * AccountListPresenter. onCreate builds the adapter from the presenter's cached and live data and
 * restores the scroll state. onStart subscribes to the presenter and binds the empty-state text
 * and list visibility through mStartStopDisposables. A tap opens a full-screen details dialog in
 * edit mode, and a long press opens a popup with set-primary, delete and debug-info actions. The
 * add button opens a template picker, whose result reopens the details dialog in create mode; a
 * successful delete shows an undo bar.
 */
package com.lanvino.voip.ui.main.settings.accountlist

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.customelements.internal.views.undo.UndoActionView
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.rx.subscribeOnStart
import com.lanvino.common.ui.setVisible
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.branding.ColorFloatingActionButton
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.presenters.IPresenterObserver
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.uireusable.PatchedLinearLayoutManager
import com.lanvino.common.uireusable.onMenuItemClickWithCatch
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.Utils
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EScreenList
import com.google.android.material.floatingactionbutton.FloatingActionButton

@Layout(R.layout.account_list_screen_v2)
class AccountListScreen : AbstractScreen<AccountListPresenter>(), UndoActionView.UndoActionListener {

    companion object {
        /**
         * Dialog ids go to showDialog and are matched in createDialog. They must differ from each
         * other and from any id the base class handles, because an unmatched id falls through to
         * super.
         */
        private const val DIALOG_ACCOUNT_DETAILS = 13631490
        private const val DIALOG_ACCOUNT_DEBUG_INFO = 13631491
        private const val DELETE_UNDO_DURATION = 4000

        /**
         * The first key stores the layout manager state in the saved Bundle. The second carries an
         * account identifier into the debug dialog's Bundle.
         */
        private const val KEY_RECYCLER_LAYOUT_STATE = "KEY_RECYCLER_LAYOUT_STATE"
        private const val KEY_ACCOUNT_IDENTIFIER = "KEY_ACCOUNT_IDENTIFIER"
    }

    @InjectView(R.id.account_list_accounts)
    private lateinit var recycler: RecyclerView

    @InjectView(R.id.account_list_no_accounts)
    private lateinit var noAccounts: TextView

    /**
     * onClick matches this button's id to open the account template list.
     */
    @Clickable
    @ColorFloatingActionButton(ESetting.ColorBrandDefault)
    @InjectView(R.id.account_list_add_account)
    private lateinit var mAddAccount: FloatingActionButton

    private lateinit var adapter: AccountListAdapter

    /**
     * Read from BriaGraph on every access; the value is not kept in a field.
     */
    private val branding: Branding
        get() = BriaGraph.branding

    override fun getPresenterClass(): Class<out AccountListPresenter> {
        return AccountListPresenter::class.java
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The same presenter check sets both the button's visibility and the empty text: the
        // longer message when adding is possible, the short one otherwise.
        mAddAccount.setVisible(presenter.shouldShowAddButton())

        noAccounts.setText(if (presenter.shouldShowAddButton())
                               R.string.tThereAreNoActiveAccounts
                           else
                               R.string.tThereAreNoActiveAccountsShort)

        recycler.layoutManager = PatchedLinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        // The adapter gets the three item callbacks as function references. onStart calls
        // adapter.onStart, so onCreate must run first or the lateinit access throws.
        adapter = AccountListAdapter(presenter.cachedData, presenter.data, ::onItemClick, ::onItemLongClick, ::onItemToggled, branding)
        recycler.adapter = adapter
        // Runs after the adapter is attached. With no saved state, or no stored entry, null is
        // passed.
        recycler.layoutManager?.onRestoreInstanceState(savedInstanceState?.getParcelable(KEY_RECYCLER_LAYOUT_STATE))
    }

    override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState)
        // Registers for onPresenterEvent; onStop pairs this with unsubscribe.
        presenter.subscribe(this as IPresenterObserver)

        presenter.noAccountsVisible.subscribeOnStart(mStartStopDisposables) {
            noAccounts.setVisible(it)
        }

        presenter.recyclerVisible.subscribeOnStart(mStartStopDisposables) {
            recycler.setVisible(it)
        }

        adapter.onStart(mStartStopDisposables)
    }

    override fun onPause(isFinishing: Boolean) {
        super.onPause(isFinishing)
        // Detaches the undo listener, so a bar that hides after pause no longer calls
        // onUndoHidden. onStop forgets the pending account instead.
        undoAction?.setListener(null)
    }

    override fun onSaveState(outState: Bundle) {
        super.onSaveState(outState)
        outState.putParcelable(KEY_RECYCLER_LAYOUT_STATE, recycler.layoutManager?.onSaveInstanceState())
    }

    override fun onStop(isFinishing: Boolean) {
        super.onStop(isFinishing)
        // Drops the pending undo account before unsubscribing, so an undo is no longer possible
        // once the screen has stopped.
        presenter.forgetUndoAccount()
        presenter.unsubscribe()
    }

    override fun getTitle(): String =
            activity!!.getString(R.string.tAccounts)

    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            R.id.account_list_add_account -> showScreenForResult(EScreenList.ACCOUNT_TEMPLATES_LIST)
        }
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        // The cast assumes every event type is AccountListPresenter.Events; any other type throws
        // ClassCastException.
        when (val data = event.type as AccountListPresenter.Events) {
            is AccountListPresenter.Events.Toast -> toastLong(data.message)
            is AccountListPresenter.Events.AccountDeleteSuccess -> {
                // If undoAction is null, no undo bar appears and the deletion gets no undo prompt
                // from this screen.
                undoAction?.apply {
                    setButtonText(R.string.undo_action)
                        .setDuration(DELETE_UNDO_DURATION)
                        .setMessageText(data.message)
                        .setListener(this@AccountListScreen)
                        .show(if (AndroidUtils.getDeviceType(activity) == 1) 2 else 1)
                }
            }
        }
    }

    private fun onItemClick(itemData: AccountListPresenter.Item.AccountItem) {
        // The presenter can block the dialog. Otherwise the bundle holds mode "edit" and the item
        // id for the details screen.
        if (presenter.canShowAccountDetails(itemData.account)) {
            val bundle = Bundle()
            bundle.putString("mode", "edit")
            bundle.putInt("account", itemData.id)
            showDialog(DIALOG_ACCOUNT_DETAILS, bundle)
        }
    }

    private fun onItemLongClick(item: AccountListPresenter.Item.AccountItem, v: View) {
        val popup = PopupMenu(activity, v, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
        popup.inflate(R.menu.account_operations)

        val menu = popup.menu
        val setPrimaryItem = menu.findItem(R.id.account_option_set_primary)
        // Each option's visibility is decided per account by a presenter check; debug info shows
        // only when Utils.Build.isDebug reports a debug build.
        setPrimaryItem.isVisible = presenter.canSetAsPrimary(item.account)

        val deleteItem = menu.findItem(R.id.account_option_delete)
        deleteItem.isVisible = presenter.canDeleteAccount(item.account)

        val debugInfoItem = menu.findItem(R.id.account_option_debug_info)
        debugInfoItem.isVisible = Utils.Build.isDebug(activity)

        // Delete only calls the presenter. The undo bar appears later, when the presenter emits
        // AccountDeleteSuccess.
        popup.onMenuItemClickWithCatch { menuItem ->
            when (menuItem.itemId) {
                R.id.account_option_set_primary -> {
                    presenter.setPrimary(item.account)
                }
                R.id.account_option_delete -> {
                    presenter.deleteAccount(item.account)
                }
                R.id.account_option_debug_info -> {
                    val bundle = Bundle()
                    bundle.putString(KEY_ACCOUNT_IDENTIFIER, item.account.identifier)
                    showDialog(DIALOG_ACCOUNT_DEBUG_INFO, bundle)
                }
            }
        }
        showPopupMenu(popup)
    }

    override fun createDialog(whichDialog: Int, data: Bundle?): Dialog? {
        when (whichDialog) {
            DIALOG_ACCOUNT_DETAILS ->
                return ScreenHolderDialog.builder(activity)
                        .screen(EScreenList.ACCOUNT_DETAILS)
                        .style(ScreenHolderDialog.STYLE_FULL_SCREEN)
                        .bundle(data)
                        .build()
            // The debug dialog needs a bundle: with null data the case falls through to super. A
            // missing identifier is read as the empty default.
            DIALOG_ACCOUNT_DEBUG_INFO -> if (data != null) {
                val identifier = data.getString(KEY_ACCOUNT_IDENTIFIER, "")
                return AlertDialog
                    .Builder(activity)
                    .setTitle("Account debug info")
                    .setMessage(presenter.getAccountDebugInfo(identifier))
                    .setPositiveButton(R.string.tOk, null)
                    .setCancelable(true)
                    .create()
            }
        }
        return super.createDialog(whichDialog, data)
    }

    override fun createDialogForResult(whichScreen: IScreenEnum, data: Bundle): ScreenHolderDialog? {
        // Enum constants are compared by identity. Other screens go to the base implementation.
        if (whichScreen === EScreenList.ACCOUNT_TEMPLATES_LIST) {
            return ScreenHolderDialog.builder(activity)
                    .screen(whichScreen)
                    .style(ScreenHolderDialog.STYLE_FULL_SCREEN)
                    .bundle(data)
                    .build()
        }
        return super.createDialogForResult(whichScreen, data)
    }

    override fun onNewMessageObject(message: Any, sender: IScreenEnum) {
        if (sender === EScreenList.ACCOUNT_TEMPLATES_LIST) {
            // The message from the template list is cast to its Result type. The template name is
            // passed with mode "create" under the same details dialog id used for editing.
            val result = message as AccountTemplateListScreen.Result
            val bundle = Bundle()
            bundle.putString("mode", "create")
            bundle.putString("template", result.getAccountTemplate().name)
            showDialog(DIALOG_ACCOUNT_DETAILS, bundle)
        } else {
            super.onNewMessageObject(message, sender)
        }
    }

    /**
     * Restores the account from the last delete through the presenter.
     */
    override fun onUndoClicked() {
        presenter.revertUndoAccount()
    }

    /**
     * Called when the bar hides without an undo, so the pending account is forgotten and the
     * delete stays in place.
     */
    override fun onUndoHidden() {
        presenter.forgetUndoAccount()
    }

    /**
     * The adapter's enable switch goes straight to the presenter with the new state.
     */
    private fun onItemToggled(item: AccountListPresenter.Item.AccountItem, nowEnabled: Boolean) {
        presenter.setAccountEnabled(item.account, nowEnabled)
    }
}
