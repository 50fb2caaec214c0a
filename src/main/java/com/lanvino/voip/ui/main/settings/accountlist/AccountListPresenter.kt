/*
 * Builds the rows of the account settings list as one shared reactive stream, and carries out the
 * user's actions on accounts. The data stream merges four change sources, debounces them, rebuilds
 * one row per non-temporary account plus a trailing row, and replays the latest list to new
 * listeners; both visibility flags are derived from it. Two account observers are attached in
 * onSubscribe and detached in onUnsubscribe, and they turn account changes into presenter events.
 * deleteAccount remembers the removed account so the change observer can confirm it and
 * revertUndoAccount can recreate it, until onUnsubscribe clears it.
 */
package com.lanvino.voip.ui.main.settings.accountlist

import android.text.TextUtils
import com.lanvino.common.BriaApplication
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.AccountData
import com.lanvino.common.controller.accounts.core.AccountsChangeInfo
import com.lanvino.common.controller.accounts.core.IAccountError
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsChangeObserver
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelError
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.accounts.core.utils.AccountsLog
import com.lanvino.common.controller.calllog.remote.CallLogRemoteStorage
import com.lanvino.common.controller.im.remotestorage.XmppSyncUiHelper
import com.lanvino.common.controller.remotesync.ERemoteSyncState
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.controller.settings.branding.AccountTemplate
import com.lanvino.common.controller.settings.branding.EAccTemplateType
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.branding.EGuiVisibility
import com.lanvino.common.controller.settings.branding.GuiVisibilityStore
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.controller.settings.gui.EGuiElement
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.rx.GenericSignal
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.AccountsRx
import com.lanvino.common.util.Log
import com.lanvino.common.util.rx.AccountRegistrationStateTracker
import com.lanvino.voip.BriaSipGraph
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.accounts.AccountIcons
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class AccountListPresenter : AbstractPresenter() {

    /**
     * Rows of the list; each row exposes a string key so old and new lists can be matched row by
     * row.
     */
    sealed class Item {
        abstract val idForDiffing: String

        /**
         * Snapshot of one account for display; the icon fields hold drawable resource ids chosen
         * by createItem.
         */
        data class AccountItem(
            var id: Int,
            var name: String,
            var info: String?,
            var error: String?,
            var isPrimary: Boolean,
            val isClickable: Boolean, //clickable == gui_visibility_gui_root_account_pref_screen != Hidden && !isHardwired
            var canEnableAndDisable: Boolean,
            var isEnabled: Boolean,
            var mainIcon: Int,
            var pushIcon: Int,
            var syncIcon: Int
        ) : Item() {
            /**
             * Account 7 gives the key "7"; an Int's string is only digits and an optional minus
             * sign, so it can never collide with the trailing row's "L".
             */
            override val idForDiffing: String
                get() = id.toString()

            /**
             * Assigned by createItem right after construction, so reading it earlier throws.
             * Because it is declared in the class body, it takes no part in the data class equals,
             * hashCode or toString.
             */
            lateinit var account: Account
        }


        // Trailing placeholder item that follows the account items.
        object LastItem : Item() {
            override val idForDiffing: String
                get() = "L"
        }
    }

    /**
     * One-shot messages sent through firePresenterEvent: Toast comes from the state observer, and
     * AccountDeleteSuccess comes from the change observer.
     */
    sealed class Events : IPresenterEventTypeEnum {
        class Toast(val message: String) : Events()
        class AccountDeleteSuccess(val message: String) : Events()
    }

    // Injection

    private val application: BriaApplication get() = BriaGraph.application
    /**
     * Each of these is a getter, so every access reads the graph's current instance instead of a
     * value captured when the presenter was built.
     */
    private val settings: ISettingsReader<ESetting> get() = BriaGraph.settings
    private val accounts: IAccounts get() = BriaGraph.accounts
    private val accountsRx: AccountsRx get() = BriaGraph.accountsRx
    private val accountRegistrationStateTracker: AccountRegistrationStateTracker get() = BriaGraph.accountRegistrationStateTracker
    private val xmppSyncHelper: XmppSyncUiHelper get() = BriaGraph.xmppSyncUiHelper
    private val callLogSync: CallLogRemoteStorage get() = BriaGraph.remoteCallLogStorage
    private val guiVisibilityStore: GuiVisibilityStore get() = BriaGraph.guiVisibilityStore
    private val accountIcons: AccountIcons get() = BriaSipGraph.accountIcons

    /**
     * Set by deleteAccount, read by the change observer and revertUndoAccount, and cleared by
     * forgetUndoAccount.
     */
    private var mUndoAccount: Account? = null        // Allows for restoring of removed account afters delete event

    /**
     * Holds emptyList until the first rebuild, then the latest list; it is only refreshed while
     * data has at least one subscriber.
     */
    var cachedData: List<Item> = emptyList()
    /**
     * startWith makes the first subscriber get a list at once, without waiting for a change. Later
     * rebuilds run after 200 ms of quiet on the computation scheduler, and onBackpressureLatest
     * drops stale signals when the consumer lags. replay(1).refCount shares a single upstream
     * among all subscribers while any of them is subscribed.
     */
    val data: Flowable<List<Item>> =
        Flowable
            .merge(
                accountsRx.anyChangeFlowable,
                accountRegistrationStateTracker.anyChangeFlowable,
                xmppSyncHelper.mergedState.map { GenericSignal }.toFlowable(BackpressureStrategy.LATEST),
                callLogSync.state.map { GenericSignal }.toFlowable(BackpressureStrategy.LATEST)
            )
            // Coalesce bursts of change signals before rebuilding the list.
            .debounce(200, TimeUnit.MILLISECONDS, Schedulers.computation())
            .startWith(GenericSignal)
            .onBackpressureLatest()
            .map {
                // Two non-temporary accounts and one temporary account give three rows: two
                // account rows followed by LastItem.
                Log.d("AccountListPresenter", "Calculating list items.")
                accounts.accounts
                    .filter { !it.isTemporary }
                    .map { createItem(it) } + Item.LastItem
            }
            .doOnNext { cachedData = it }
            //we replay the last value so we always emit the current data as the first thing when
            //somebody begins listening to the stream.
            .replay(1)
            .refCount()

    /**
     * Only account rows are counted, because LastItem is always present; a list holding just
     * LastItem gives true here and false for recyclerVisible.
     */
    val noAccountsVisible: Flowable<Boolean> = data
        .map { data -> data.filterIsInstance<Item.AccountItem>().isEmpty() }
    val recyclerVisible: Flowable<Boolean> = data
        .map { data -> data.filterIsInstance<Item.AccountItem>().isNotEmpty() }

    /**
     * The observers are registered only while the presenter has a subscriber, and the same pair is
     * removed in onUnsubscribe.
     */
    override fun onSubscribe() {
        super.onSubscribe()
        accounts.attachChangeObserver(mAccountsChangeObserver)
        accounts.attachStateObserver(mAccountsStateObserver)
    }

    /**
     * The pending undo is dropped here, so a revertUndoAccount call after the screen is left does
     * nothing.
     */
    override fun onUnsubscribe() {
        super.onUnsubscribe()
        forgetUndoAccount()
        accounts.detachStateObserver(mAccountsStateObserver)
        accounts.detachChangeObserver(mAccountsChangeObserver)
    }

    /**
     * All five conditions must hold: the account has a name, is SIP, is not already primary, and
     * is enabled and Registered, while the unfiltered account count is above one. Temporary
     * accounts count toward that total.
     */
    fun canSetAsPrimary(account: Account): Boolean {
        val isAccountNameEmpty = TextUtils.isEmpty(account.getStr(EAccountSetting.AccountName))
        val isSipAccount = account.type == EAccountType.Sip
        val moreThanOneAccount = accounts.accounts.size > 1
        val isAlreadyPrimary = (account == accounts.primaryAccount)
        val isActiveAndRegistered = account.isEnabled && account.state == ERegistrationState.Registered

        return !isAccountNameEmpty && isSipAccount && moreThanOneAccount && !isAlreadyPrimary && isActiveAndRegistered
    }

    /**
     * Returns false only when the account is provisioned and the hide-delete feature is on; every
     * other combination allows deletion.
     */
    fun canDeleteAccount(account: Account): Boolean {
        val provisionedAccount =
            account.getEnum(EAccountSetting.TemplateType, EAccTemplateType::class.java) == EAccTemplateType.Provisioned
        val featureHideDeleteProvAccount = settings.getBool(ESetting.FeatureHideDeleteProvAccount)
        return !provisionedAccount || !featureHideDeleteProvAccount
    }

    /**
     * Returns an empty string when no account matches the identifier.
     */
    fun getAccountDebugInfo(accountIdentifier: String): String {
        val account = accounts.getAccount(accountIdentifier) ?: return ""
        return AccountsLog.getAccountInfo(account, context)
    }

    fun setAccountEnabled(account: Account, enabled: Boolean) {
        if (enabled) {
            accounts.enableAccount(account)
        } else {
            accounts.disableAccount(account)
        }
    }

    /**
     * The account is stored before deletion is requested, so it is already in place when the
     * change observer sees the removal.
     */
    fun deleteAccount(account: Account) {
        mUndoAccount = account
        accounts.deleteAccount(account)
    }

    fun setPrimary(acc: Account) {
        accounts.primaryAccount = acc
    }

    fun forgetUndoAccount() {
        mUndoAccount = null
    }

    /**
     * The template's defaults come first, and each stored setting then overwrites its key, so the
     * recreated account keeps its saved values. The result is a new account created from that
     * template. The undo is always cleared afterwards, so a second call does nothing.
     */
    fun revertUndoAccount() {
        if (mUndoAccount != null) {
            // Copy every stored setting onto the template so the restored account keeps its values
            val template = AccountTemplate(
                getAccountTemplate(mUndoAccount!!.data).id,
                getAccountTemplate(mUndoAccount!!.data)
            )
            for ((key, value1) in mUndoAccount!!.data.accountSettings) {
                template[key] = value1
            }

            accounts.createAccount(template)
        }
        forgetUndoAccount()
    }

    /**
     * Details are shown only if the template leaves the account preference screen anything other
     * than Hidden and the account is not hardwired; the same value fills the row's isClickable.
     */
    fun canShowAccountDetails(account: Account): Boolean {
        return getAccountTemplate(account.data).visibilities[EGuiElement.RootAccountPrefScreen] != EGuiVisibility.Hidden
            && !account.getBool(EAccountSetting.Hardwired)
    }

    /**
     * Checked against the global visibility store, not against any account template.
     */
    fun shouldShowAddButton(): Boolean {
        return guiVisibilityStore.guiVisibilities[EGuiElement.AddAccountButton] != EGuiVisibility.Hidden
    }

    private fun getAccountTemplate(account: AccountData) =
        Settings.get(context).accountTemplatesProvider.getAccountTemplate(account)

    /**
     * The arguments follow the AccountItem constructor order; canEnableAndDisable is the inverse
     * of Hardwired.
     */
    private fun createItem(account: Account): Item.AccountItem {
        //@formatter:off
        val item = Item.AccountItem(
            account.id,
            getAccountName(account),
            getAccountInfo(account),
            getErrorMessage(account),
            accounts.isPrimaryAccount(account),
            canShowAccountDetails(account),
            !account.getBool(EAccountSetting.Hardwired),
            account.getBool(EAccountSetting.Enabled),
            accountIcons.getAccountIcon(account),
            accountIcons.getPushIcon(account, false),
            getSyncIcon(account)
        )
        //@formatter:on
        item.account = account
        return item
    }

    // --- Utils ---

    private fun getErrorMessage(account: Account): String? {

        // A disabled account never shows an error, whatever its type.
        if (!account.isEnabled) {
            return null
        }

        // For SIP, every error is listed, one per line. Channel errors get the channel's display
        // name as a prefix, and PublicPush errors also get their code, giving "<channel>:
        // <message> [403]"; a code of -1 is left out.
        return if (account.type == EAccountType.Sip) {
            val allErrors = account.allErrors
            if (allErrors.isEmpty()) {
                return null
            }

            val builder = StringBuilder()
            for (e in allErrors) {
                // A newline is written only before the second and later entries, so there is no
                // leading or trailing break.
                if (builder.isNotEmpty()) {
                    builder.append("\n")
                }

                if (e is IRegistrationChannelError) {
                    val channel = e.channel
                    builder.append(getChannelDisplayName(channel))
                    builder.append(": ")
                    builder.append(e.getMessage(application, account.data))

                    if (channel === ERegistrationChannel.PublicPush && e.code != -1) {
                        builder.append(" [")
                        builder.append(e.code)
                        builder.append("]")
                    }
                } else {
                    builder.append(e.getMessage(application, account.data))
                }
            }
            builder.toString()
        } else {
            // Other account types show only account.error, and only when the state is Unregistered
            // or RegistrationFailed; with no error set the result is still null.
            when (account.state) {
                ERegistrationState.Unregistered, ERegistrationState.RegistrationFailed -> {
                    account.error?.getMessage(application, account.data)
                }


                else -> null
            }

        }
    }

    /**
     * Gets remove sync status icon.
     * SyncIcon should be shown for:
     *
     * Sip: if call history strato is ON
     * XMPP: if remotesync is ON
     *
     * should be hidden for:
     * XMPP: if remotesync is OFF
     * SMS: should be always hidden
     *
     * transparent is assigned - the picture space should be used anyway due to
     * push icon appearence, otherwise sync icons would be shifted.
     */
    private fun getSyncIcon(account: Account) = when {
        // The first matching branch wins. The four hiding checks come before the disabled check,
        // so a disabled SMS account still gets the transparent image and not the disabled icon.
        !settings.getBool(ESetting.FeatureRemoteSync) -> R.drawable.transparent
        account.type == EAccountType.Sip && !settings.getBool(ESetting.UseCallHistoryStrettoSync) -> R.drawable.transparent
        account.type == EAccountType.SmsApi -> R.drawable.transparent
        account.type == EAccountType.Xmpp && !account.getBool(EAccountSetting.RemoteSyncEnabled) -> R.drawable.transparent

        !account.isEnabled -> R.drawable.im_sync_status_disabled
        (if (account.type == EAccountType.Sip) callLogSync.currentState else xmppSyncHelper.getState(account)) == ERemoteSyncState.Connected -> R.drawable.im_sync_status_registred
        else -> R.drawable.im_sync_status_notregistred
    }

    /**
     * Only a truly empty name is replaced by the localized placeholder; a name of spaces is kept.
     */
    private fun getAccountName(account: Account): String {
        var accountName = account.getStr(EAccountSetting.AccountName)
        if (accountName.isEmpty()) {
            accountName = getString(R.string.tEmptyAccountName)
        }
        return accountName
    }

    private fun getAccountInfo(account: Account): String? {
        val userName = account.getStr(EAccountSetting.UserName)
        val domain = account.getStr(EAccountSetting.Domain)
        val accountName = account.getStr(EAccountSetting.AccountName)

        return if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(domain)) {
            if (settings.getBool(ESetting.ShowUriDomain))
                "$userName@$domain"
            else
                if (TextUtils.equals(userName, accountName)) null else userName
        } else null
    }

    /**
     * Posts the deletion confirmation, using the name of the stored account.
     */
    private val mAccountsChangeObserver = object : IAccountsChangeObserver {

        override fun onAccountsChanged(info: AccountsChangeInfo) {

            // Report the deletion only when the removed account is the one just deleted from this list
            if (mUndoAccount != null && info.hasRemovedAccounts() && info.removedAccounts[0].id == mUndoAccount!!.id) {
                val msg =
                    getString(R.string.tAccList_YouDeletedAccount, mUndoAccount!!.getStr(EAccountSetting.AccountName))
                firePresenterEvent(Events.AccountDeleteSuccess(msg))
            }
        }
    }

    /**
     * The purpose is to generate all needed toast message for specific account changes.
     */
    private val mAccountsStateObserver = object : IAccountsStateObserver {

        // Sends a toast whenever a state change arrives while the account's error came from an
        // enable or delete action; errors from any other source produce nothing.
        override fun onStateChanged(account: Account, state: ERegistrationState) {
            var error = account.error

            if (error != null && error.source === IAccountError.EAccountErrorSource.ActionEnable) {
                firePresenterEvent(Events.Toast(error.getMessage(context, account.data)))
            }

            if (error != null && error.source === IAccountError.EAccountErrorSource.ActionDelete) {
                firePresenterEvent(Events.Toast(error.getMessage(context, account.data)))
            }

        }

        override fun onChannelStateChanged(account: Account, channel: AbstractRegistrationManager.RegistrationChannelId, state: IRegistrationChannelState) {

        }
    }
}
