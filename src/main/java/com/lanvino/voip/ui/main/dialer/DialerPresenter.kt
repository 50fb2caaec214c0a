/*
 * Drives the dialer screen. It turns account registration, push and call-history sync state into
 * an AccountInfo for display, decides which special button the keypad shows, and routes a typed
 * number to a transfer, an added call or a new call. Results reach the view only through
 * firePresenterEvent with the Events values, so a view must subscribe. onSubscribe attaches
 * account observers and a call-log sync subscription that keep firing refresh events until
 * onUnsubscribe removes them. Account selection is a two-step exchange in which
 * getAccountSelectData stores a pending number and finishAccountSelection consumes it, while
 * cleanup drops the lazily built T9 search provider and sets a one-shot flag read by isCleaned.
 */
package com.lanvino.voip.ui.main.dialer

import android.content.ContentResolver
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.util.Pair
import android.view.KeyEvent
import com.lanvino.common.controller.ClientConfig
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsChangeObserver
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.accounts.core.registration.channels.sip.ESipRegistrationState
import com.lanvino.common.controller.accounts.helpers.ProvisioningDialPlan
import com.lanvino.common.controller.calllog.remote.CallLogRemoteStorage
import com.lanvino.common.controller.collaboration.CollaborationController
import com.lanvino.common.controller.contacts.buddy.SipBuddies
import com.lanvino.common.controller.contacts.local.data.ContactsDB
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.remotesync.ERemoteSyncState
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.branding.EGuiVisibility
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.controller.settings.gui.EGuiElement
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.network.NetworkModule
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider
import com.lanvino.common.uireusable.dataprovider.T9DataProvider
import com.lanvino.common.util.Log
import com.lanvino.common.util.Utils
import com.lanvino.common.util.Validator
import com.lanvino.common.util.phone.PhoneNumberUtils
import com.lanvino.common.util.t9.T9ListItem
import com.lanvino.voip.R as Res
import com.lanvino.voip.ui.main.dialer.quickstart.QuickStartDataProvider
import com.lanvino.voip.ui.main.settings.accountselect.AccountSelectScreen
import io.reactivex.disposables.Disposable

/**
 * Open so subclasses can override getVMStatus, dial(String), getLastCalled and fireToUnknowError.
 */
open class DialerPresenter : AbstractPresenter() {
    /**
     * Event types sent to the view through firePresenterEvent. REFRESH_NUMBER_TO_DIAL carries the
     * number to show, and an empty string clears the field. SHOW_NOTIFICATION carries a title and
     * message array, and SHOW_MESSAGE carries a single string.
     */
    enum class Events : IPresenterEventTypeEnum {
        REFRESH_VOICE_MAIL_ICON, REFRESH_DIAL_BUTTON, REFRESH_ACCOUNT_INFO, REFRESH_NUMBER_TO_DIAL, SHOW_NOTIFICATION, SHOW_MESSAGE, DIAL_FINISHED, DATA_LOADED, DATA_CLEARED
    }

    /**
     * Which control getVMStatus places in the keypad's voicemail slot.
     */
    enum class EVMStatus {
        Hidden, VoiceMail, GrabCall, QuickStartMenu
    }

    // behavior
    var isDtmfMode: Boolean = false

    var savedTypedNumber: String = ""

    /**
     * Set by cleanup when a provider was dropped, and reset to false by the first isCleaned call,
     * so only one caller sees true.
     */
    private var mCleaned: Boolean = false

    // providers
    private var mDataProvider: T9DataProvider? = null

    /**
     * Each of these properties reads BriaGraph on every access rather than caching a reference, so
     * the presenter uses whatever object the graph returns at call time.
     */
    private val settings: ISettingsReader<ESetting>
        get() = BriaGraph.settings

    private val accounts: IAccounts
        get() = BriaGraph.accounts

    private val networkModule: NetworkModule
        get() = BriaGraph.networkModule

    private val collaborationController: CollaborationController
        get() = BriaGraph.collaborationController

    private val phoneCtrl: PhoneController
        get() = BriaGraph.phoneCtrl

    /**
     * Nullable; playDTMF skips the tone when it is null.
     */
    private val audioManager: AudioManager?
        get() = BriaGraph.systemServices.audioManager

    private val contactsDB: ContactsDB
        get() = BriaGraph.contactsDB

    private val callLogRemoteStorage: CallLogRemoteStorage
        get() = BriaGraph.remoteCallLogStorage

    private val contentResolver: ContentResolver
        get() = BriaGraph.contentResolver

    private val sipBuddies: SipBuddies
        get() = BriaGraph.sipBuddies

    // Pending info
    private var mPendingDial: Pair<Boolean, String>? = null

    /**
     * Forwards each completed T9 load as DATA_LOADED whether or not the result is empty; the start
     * of loading produces no event. Passed to the provider through attachWeakListener in
     * getQuickSearchDataProvider.
     */
    private val mDataProviderListener = object : IFilterableDataProvider.DataProviderListener {
        override fun onDataLoading() {}

        override fun onDataLoaded(isDataEmpty: Boolean) {
            firePresenterEvent(Events.DATA_LOADED)
        }
    }

    /**
     * Only channel-level changes trigger refreshes here; overall account state changes are
     * ignored. Each channel change fires the three refresh events that depend on account state.
     */
    private val mAccountStateObserver = object : IAccountsStateObserver {
        override fun onStateChanged(account: Account, state: ERegistrationState) {}

        override fun onChannelStateChanged(
            account: Account,
            ch: AbstractRegistrationManager.RegistrationChannelId,
            state: IRegistrationChannelState
        ) {
            firePresenterEvent(Events.REFRESH_DIAL_BUTTON)
            firePresenterEvent(Events.REFRESH_ACCOUNT_INFO)
            firePresenterEvent(Events.REFRESH_VOICE_MAIL_ICON)
        }
    }

    /**
     * Any change to the account list refreshes the same three views as a channel change; the
     * change details are not inspected.
     */
    private val mAccountsChangeObserver = IAccountsChangeObserver { changeInfo ->
        firePresenterEvent(Events.REFRESH_DIAL_BUTTON)
        firePresenterEvent(Events.REFRESH_ACCOUNT_INFO)
        firePresenterEvent(Events.REFRESH_VOICE_MAIL_ICON)
    }

    /**
     * Subscription to call-log sync state, created in onSubscribe and disposed in onUnsubscribe.
     */
    private var callLogDisp: Disposable? = null

    fun getAccountBalanceTimeInterval(): Int {
        // Reads the interval through Settings for the current context rather than through the
        // settings property.
        return Settings.get(context).getInt(ESetting.AccountBalanceTimeInterval)
    }

    fun getPrimaryAccount(): Account? {
        return accounts.primaryAccount
    }

    /**
     * Builds the status shown for the primary account. With no primary account the name is blank
     * and the text depends only on whether any SIP account exists. Otherwise the SIP registration
     * state chooses icon and text, then the push and sync icons are set separately. SIP states
     * outside the listed cases leave icon and status at the AccountInfo defaults.
     */
    fun getAccountInfo(): AccountInfo {
        val accInfo = AccountInfo()

        var primaryAcc: Account? = accounts.primaryAccount
        if (primaryAcc == null) {
            accInfo.accountName = ""
            val sipAccounts = accounts.getAccounts(AccountsFilter.SIP)
            if (sipAccounts.isEmpty()) {
                accInfo.accountStatus = getString(Res.string.tNoActiveAccount)
            } else {
                accInfo.accountStatus = getString(Res.string.tPrimaryAccountDisabled)
            }
            accInfo.accountStatusIconResId = Res.drawable.account_status_disabled
        } else {

            accInfo.accountName = primaryAcc!!.getStr(EAccountSetting.AccountName)

            // A tunnel-enabled account reports Registered here whatever its SIP channel says; see
            // getSipState.
            val currentState = getSipState(primaryAcc!!)
            val currentPushState = getPushState(primaryAcc!!)

            when (currentState) {
                ERegistrationState.Unregistering, ERegistrationState.Unregistered -> {
                    accInfo.accountStatusIconResId = Res.drawable.account_status_disabled
                    accInfo.accountStatus = getString(Res.string.tPrimaryAccountDisabled)
                }

                ERegistrationState.Registering -> {
                    accInfo.accountStatusIconResId =
                        Res.drawable.account_status_trying_to_register
                    accInfo.accountStatus =
                        getString(Res.string.tPrimaryAccountTryingToRegister)
                }

                ERegistrationState.Registered -> {
                    val sipChannel =
                        primaryAcc!!.getChannelState(ERegistrationChannel.Sip)
                    // Outbound-only registration gets its own icon, but the text becomes plain
                    // "registered" when any active SIP account is fully registered. The icon and
                    // the text can therefore describe different accounts.
                    if (sipChannel === ESipRegistrationState.RegisteredOutboundOnly) {
                        accInfo.accountStatusIconResId =
                            Res.drawable.account_status_registred_outgoing
                        accInfo.accountStatus =
                            getString(Res.string.tPrimaryAccountRegisteredOutbound)
                        // check if any account is registered
                        if (accounts.getAccounts(AccountsFilter.ACTIVE_SIP).any { acc ->
                                acc.getChannelState(
                                    ERegistrationChannel.Sip
                                ) === ESipRegistrationState.Registered
                            }) {
                            accInfo.accountStatus =
                                getString(Res.string.tPrimaryAccountRegistered)
                        }

                    } else {
                        accInfo.accountStatusIconResId =
                            Res.drawable.account_status_registred
                        accInfo.accountStatus = getString(Res.string.tPrimaryAccountRegistered)
                    }
                }

                ERegistrationState.RegistrationFailed -> {
                    accInfo.accountStatusIconResId =
                        Res.drawable.account_status_registration_failed
                    accInfo.accountStatus =
                        getString(Res.string.tPrimaryAccountRegistrationFailed)
                }

                else -> {}
            }

            // With no push server configured, a transparent drawable hides the push icon.
            // Otherwise the icon shows whether push is enabled on the account and whether its push
            // channel failed. Any push state other than RegistrationFailed, including the
            // Unregistered returned when no push channel exists, shows the registered push icon.
            if (TextUtils.isEmpty(settings.getStr(ESetting.PushServerUrl))) {
                // remove icon
                accInfo.accountPushIconResId = Res.drawable.transparent
            } else if (primaryAcc!!.isEnabled && primaryAcc!!.getBool(EAccountSetting.UsePushNotifications)) {

                if (currentPushState === ERegistrationState.RegistrationFailed) {
                    accInfo.accountPushIconResId =
                        Res.drawable.account_status_error_push
                } else {
                    accInfo.accountPushIconResId =
                        Res.drawable.account_status_registred_push
                }
            } else {
                accInfo.accountPushIconResId =
                    Res.drawable.account_status_disabled_push
            }

            // The sync icon is set only when both remote-sync flags are on; otherwise
            // syncStatusIconResId keeps the AccountInfo default.
            if (settings.getBool(ESetting.FeatureRemoteSync) && settings.getBool(ESetting.UseCallHistoryStrettoSync)) {
                if (callLogRemoteStorage.currentState === ERemoteSyncState.Connected) {
                    accInfo.syncStatusIconResId =
                        Res.drawable.im_sync_status_registred
                } else {
                    accInfo.syncStatusIconResId =
                        Res.drawable.im_sync_status_notregistred
                }
            }
        }

        // Selection needs more than one enabled SIP account; the outer total-count check just
        // skips the filtered query when there are zero or one accounts. Example: three accounts of
        // which one is an enabled SIP account leaves this false.
        accInfo.isAccountSelectionPossible = false
        if (accounts.getAccounts().size > 1) {
            val accList = accounts.getAccounts(AccountsFilter.ENABLED_SIP)
            if (accList.size > 1)
                accInfo.isAccountSelectionPossible = true
        }

        return accInfo
    }

    fun isTransfer(): Boolean {
        return phoneCtrl.isAboutToTransfer
    }

    /**
     * Priority order is the hide flag first, then grab-call when both grab-call settings are on,
     * then quick start when collaboration is available. Otherwise quick start is shown only when a
     * fresh QuickStartDataProvider offers more than one item; zero or one item leaves VoiceMail.
     */
    open fun getVMStatus(): EVMStatus {
        var status: EVMStatus = EVMStatus.VoiceMail

        if (settings.getBool(ESetting.FeatureHideVoiceMailButton)) {
            status = EVMStatus.Hidden
        } else if (settings.getBool(ESetting.GrabCallShowOnDialpad) && settings.getBool(
                ESetting.GrabCallEnabled
            )
        ) {
            status = EVMStatus.GrabCall
        } else if (collaborationController.isCollabAvailable) {
            status = EVMStatus.QuickStartMenu

            val dataProvider = QuickStartDataProvider(
                { id -> getString(id) },
                networkModule,
                collaborationController,
                settings,
                accounts,
                phoneCtrl
            )

            if (dataProvider.items.size > 1) status = EVMStatus.QuickStartMenu
        } else {
            val quickStartDataProvider = QuickStartDataProvider(
                { id -> getString(id) },
                networkModule,
                collaborationController,
                settings,
                accounts,
                phoneCtrl
            )
            if (quickStartDataProvider.items.size > 1) {
                status = EVMStatus.QuickStartMenu
            }
        }

        return status
    }

    fun getBackgroundColor(): Int {
        // Decodes the configured background colour string into a colour int.
        return Coloring.decodeColor(
            settings.getStr(ESetting.ColorPhoneNumberBackground)
        )
    }

    /**
     * Creates the T9 provider on first use and reuses it until cleanup sets the field back to
     * null; the next call then builds and attaches a new one.
     */
    fun getQuickSearchDataProvider(): IFilterableDataProvider<T9ListItem> {
        if (mDataProvider == null) {
            val dataProvider =
                T9DataProvider(contactsDB, contentResolver, sipBuddies)
            mDataProvider = dataProvider
            dataProvider.attachWeakListener(mDataProviderListener)
        }
        return mDataProvider!!
    }

    /**
     * One-shot read: returns whether cleanup dropped a provider since the last call, then clears
     * the flag.
     */
    fun isCleaned(): Boolean {
        val res = mCleaned
        mCleaned = false
        return res
    }

    /**
     * Returns false only when a provider exists, has a non-empty search query and found nothing.
     * No provider, or an empty query, counts as data present. Example: query "56" with no matches
     * gives false.
     */
    fun isQuickSearchDataPresent(): Boolean {
        val dataProvider = mDataProvider
        return !(dataProvider != null && dataProvider.isEmpty() && dataProvider.searchQuery
            .isNotEmpty())
    }

    /**
     * Registers the account observers and the sync-state stream. Each emitted sync state refreshes
     * account info, and stream errors are handed to the app lifecycle token.
     */
    override fun onSubscribe() {
        super.onSubscribe()
        accounts.attachChangeObserver(mAccountsChangeObserver)
        accounts.attachStateObserver(mAccountStateObserver)
        callLogDisp = callLogRemoteStorage.state.subscribe(
                { state -> firePresenterEvent(Events.REFRESH_ACCOUNT_INFO) }
        ) { throwable: Throwable -> BriaGraph.AppLifeCycleToken().notifyError(throwable) }
    }

    /**
     * Detaches the observers in reverse order of attaching and disposes the sync subscription,
     * stopping every source attached in onSubscribe.
     */
    override fun onUnsubscribe() {
        super.onUnsubscribe()
        accounts.detachStateObserver(mAccountStateObserver)
        accounts.detachChangeObserver(mAccountsChangeObserver)
        if (callLogDisp != null) {
            callLogDisp!!.dispose()
        }
    }

    /**
     * Marks the next dial as a transfer; dial(number, account) reads this flag back through
     * isTransfer.
     */
    fun setTransfer() {
        phoneCtrl.setAboutToTransfer(true)
    }

    /**
     * True when at least one account's SIP state, as computed by getSipState, is Registered, so a
     * tunnel-enabled account alone is enough.
     */
    fun canDial(): Boolean {
        return !accounts.getAccounts(object : IAccountsFilter {
            override fun pass(acc: Account): Boolean {
                return getSipState(acc) === ERegistrationState.Registered
            }
        }).isEmpty()
    }

    /**
     * Tunnel-enabled accounts count as Registered without checking the SIP channel. An account
     * with no SIP channel state counts as Unregistered.
     */
    private fun getSipState(account: Account): ERegistrationState {
        return if (account.isStrettoTunnelAccountEnabled) {
            ERegistrationState.Registered
        } else {
            account.getChannelState(ERegistrationChannel.Sip)?.state ?: ERegistrationState.Unregistered
        }
    }

    /**
     * PublicPush takes precedence over LegacyPush when both exist. With neither, Unregistered is
     * returned, which getAccountInfo treats like any state other than a failure.
     */
    private fun getPushState(account: Account): ERegistrationState {
        return if (account.channelExists(ERegistrationChannel.PublicPush)) {
            account.getChannelState(ERegistrationChannel.PublicPush).state
        } else if (account.channelExists(ERegistrationChannel.LegacyPush)) {
            account.getChannelState(ERegistrationChannel.LegacyPush).state
        } else {
            ERegistrationState.Unregistered
        }
    }

    /**
     * Clears the transfer flag so the next dial becomes a plain call or an added call.
     */
    fun setDial() {
        phoneCtrl.setAboutToTransfer(false)
    }

    /**
     * Prepares arguments for the account picker and remembers the number for
     * finishAccountSelection. When dialing with a selection, only active SIP accounts are offered
     * and nothing is preselected (-1). Otherwise the picker sets the primary account from the
     * enabled SIP accounts, with the current primary preselected. A later call replaces any
     * earlier pending dial.
     */
    fun getAccountSelectData(dialWithSelected: Boolean, numberToDial: String): Bundle {
        val acc =
            if (dialWithSelected) null else accounts.primaryAccount

        val args = Bundle(2)

        args.putSerializable(
            "ACCOUNT_FILTER",
            if (dialWithSelected)
                AccountSelectScreen.FilterType.FILTER_SIP_ACTIVE
            else
                AccountSelectScreen.FilterType.FILTER_SIP_ENABLED
        )

        args.putInt("ACCOUNT_ID", acc?.id ?: -1)
        args.putBoolean("SHOW_BADGE_INFO", true)

        mPendingDial = Pair(dialWithSelected, numberToDial)

        return args
    }

    /**
     * Completes the exchange started by getAccountSelectData: the pending flag decides between
     * dialing the stored number with the chosen account and making that account primary. An
     * unknown id or a missing pending dial does nothing. The pending dial is cleared in every case
     * so it cannot run twice.
     */
    fun finishAccountSelection(accountId: Int) {
        val selectedAccount = accounts.getAccount(accountId)
        if (selectedAccount != null) {
            mPendingDial?.let { pd ->
                if (pd.first) {

                    dial(pd.second, selectedAccount)
                } else accounts.setPrimaryAccount(selectedAccount)
            }
        }

        mPendingDial = null
    }

    /**
     * Offering a dial-out choice needs at least two active SIP accounts and the Accounts GUI
     * element not hidden by branding.
     */
    fun canChooseDialOutAccount(): Boolean {
        val element: EGuiElement = EGuiElement.Accounts
        return accounts.getAccounts(AccountsFilter.ACTIVE_SIP).size > 1 && ClientConfig.get()
            .getGuiVisibility(element) != EGuiVisibility.Hidden
    }

    fun disableNativeKeyboardOnDialpad(): Boolean {
        return settings.getBool(ESetting.DisableNativeKeyboardOnDialpad)
    }

    fun disableEditMenuOnDialpad(): Boolean {
        return settings.getBool(ESetting.DisableEditMenuOnDialpad)
    }

    fun phoneNumberFormatting(): Boolean {
        return settings.getBool(ESetting.FeaturePhoneNumberFormatting)
    }

    fun hideInitialCursorOnDialpad(): Boolean {
        return settings.getBool(ESetting.HideInitialCursorOnDialpad)
    }

    /**
     * Applies provisioning dial plans before dialing. The first enabled SIP account whose plan
     * yields a value rewrites the number and becomes the dialing account. If no plan matches, the
     * typed number goes out on the primary account, which may be null. The order returned by
     * getAccounts decides which plan wins when several match.
     */
    open fun dial(numberToDial: String) {
        var numberToDial = numberToDial
        var account = accounts.primaryAccount

        val sipAccounts = accounts.getAccounts(object : IAccountsFilter {
            override fun pass(acc: Account): Boolean {
                return acc.type === EAccountType.Sip && !TextUtils.isEmpty(
                    acc.getStr(
                        EAccountSetting.ProvisioningDialPlan
                    )
                ) && acc.isEnabled
            }
        })

        for (account2 in sipAccounts) {
            val dialPlan = ProvisioningDialPlan(
                account2!!.getStr(EAccountSetting.ProvisioningDialPlan)
            )
            val optional = dialPlan.apply(numberToDial)
            if (optional.hasValue) {
                numberToDial = optional.value.number
                Log.d(
                    TAG,
                    "dialPlan: number to dial: " + optional.value.number + " with sip acc " + account2.identifier
                )
                account = account2
                break
            }
        }

        dial(numberToDial, account)
    }

    /**
     * Routes by call context: a pending transfer comes first, then an added call when any call
     * exists, otherwise a new call. The transfer flag is cleared only after processTransfer
     * returns true, so a rejected attempt leaves the dialer in transfer mode.
     */
    fun dial(numberToDial: String, account: Account?) {
        if (isTransfer()) {
            if (processTransfer(numberToDial, account)) {
                phoneCtrl.setAboutToTransfer(false)
            }
        } else if (phoneCtrl.callCount > 0) {
            processAddCall(numberToDial, account)
        } else {
            processDial(numberToDial, account, false)
        }

    }

    open fun getLastCalled(): String {
        return phoneCtrl.lastCalled
    }

    /**
     * Maps a key code to a keypad string resource and sends that string as DTMF through the calls
     * API. An unknown key throws in debug mode and is only logged otherwise, so nothing is sent.
     */
    fun sendDtmf(keycode: Int) {
        var dtmfRes = 0
        when (keycode) {
            KeyEvent.KEYCODE_0 -> dtmfRes = Res.string.tKeypad0
            KeyEvent.KEYCODE_1 -> dtmfRes = Res.string.tKeypad1
            KeyEvent.KEYCODE_2 -> dtmfRes = Res.string.tKeypad2
            KeyEvent.KEYCODE_3 -> dtmfRes = Res.string.tKeypad3
            KeyEvent.KEYCODE_4 -> dtmfRes = Res.string.tKeypad4
            KeyEvent.KEYCODE_5 -> dtmfRes = Res.string.tKeypad5
            KeyEvent.KEYCODE_6 -> dtmfRes = Res.string.tKeypad6
            KeyEvent.KEYCODE_7 -> dtmfRes = Res.string.tKeypad7
            KeyEvent.KEYCODE_8 -> dtmfRes = Res.string.tKeypad8
            KeyEvent.KEYCODE_9 -> dtmfRes = Res.string.tKeypad9
            KeyEvent.KEYCODE_STAR -> dtmfRes = Res.string.tKeypadAstx
            KeyEvent.KEYCODE_POUND -> dtmfRes = Res.string.tKeypadHash
            else -> {
                val cfg = ClientConfig.get()
                if (cfg != null && cfg.isDebugMode) {
                    throw IllegalArgumentException("Unknown DTMF keycode: $keycode")
                } else {
                    Log.e(TAG, "sendDtmf: Wrong keycode $keycode")
                    return
                }
            }
        }

        phoneCtrl.callsApi.sendDtmf(getString(dtmfRes))
    }

    // ------------------------------------------------------------
    // Private operations
    private fun processDial(numberToDial: String, account: Account?, isPrefixCall: Boolean) {
        // An empty number does not dial; redial loads the last called number into the field
        // instead.
        if (TextUtils.isEmpty(numberToDial)) {
            redial()
            return
        }
        // Normalises the number with the formatting and dash-stripping settings before validation.
        val phoneNumber =
            PhoneNumberUtils.getCompletelyGoodPhoneNumber(
                numberToDial,
                settings.getBool(ESetting.FeaturePhoneNumberFormatting),
                settings.getBool(ESetting.StripDash)
            )
        // The '@' test looks at the raw input and the validators at the normalised number; failing
        // either shows a warning instead of dialing. Example: "@x" is rejected even if the
        // validators would accept it.
        if (numberToDial[0] == '@' ||
            (!Validator.isValidUserName(phoneNumber) && !Validator.isValidPhoneNumber(phoneNumber))
        ) {
            firePresenterEvent(
                Events.SHOW_NOTIFICATION, arrayOf(
                    getString(Res.string.tWarning),
                    Html.fromHtml(getString(Res.string.tDialNumberIncorrect1)).toString()
                )
            )
        } else {
            // Clears the field before placing the call.
            firePresenterEvent(Events.REFRESH_NUMBER_TO_DIAL, "")


            val result: Boolean
            // Every caller in this class passes false, so the generic call path is the one taken.
            if (isPrefixCall) {
                result = phoneCtrl.prefixCall(
                    phoneNumber,
                    if (account != null) account.nickname else "",
                    null
                )
            } else {
                result =
                    phoneCtrl.call(
                        phoneNumber, if (account != null) account.nickname else "",
                        "", CallData.ECallType.Generic
                    )
            }

            // A failed call reports the phone controller's last error; a successful one fires
            // DIAL_FINISHED.
            if (!result) {
                fireToUnknowError()
            }

            if (result) {
                firePresenterEvent(Events.DIAL_FINISHED)
            }
        }
    }

    /**
     * The title is the application name. The message is the controller's last error description,
     * or a generic unknown-error string when none is recorded.
     */
    protected open fun fireToUnknowError() {
        val error = phoneCtrl.lastError

        val appName = Utils.Build.getApplicationName(context)
        val message =
            if (error == null) getString(Res.string.tUnknownError) else error.description

        firePresenterEvent(Events.SHOW_NOTIFICATION, arrayOf(appName, message))
    }


    /**
     * Validates like processDial but without the '@' check. The call goes through the overload
     * that takes the Account object, and a failure shows a fixed add-call error message instead of
     * the controller's last error.
     */
    private fun processAddCall(numberToDial: String, account: Account?) {
        var numberToDial = numberToDial
        if (TextUtils.isEmpty(numberToDial)) {
            redial()
            return
        } else {
            numberToDial =
                PhoneNumberUtils.getCompletelyGoodPhoneNumber(
                    numberToDial,
                    settings.getBool(ESetting.FeaturePhoneNumberFormatting),
                    settings.getBool(ESetting.StripDash)
                )

            if (!Validator.isValidUserName(numberToDial) && !Validator.isValidPhoneNumber(numberToDial)) {
                firePresenterEvent(
                    Events.SHOW_NOTIFICATION,
                    arrayOf(
                        getString(Res.string.tWarning),
                        Html.fromHtml(getString(Res.string.tDialNumberIncorrect1)).toString()
                    )
                )
            } else {
                firePresenterEvent(Events.REFRESH_NUMBER_TO_DIAL, "")

                var result = false

                run {
                    result = phoneCtrl.call(numberToDial, account, "")
                }

                if (!result) {
                    firePresenterEvent(
                        Events.SHOW_MESSAGE,
                        getString(Res.string.msgAddCallErrorBasic)
                    )
                }
                if (result) {
                    firePresenterEvent(Events.DIAL_FINISHED)
                }
            }
        }
    }

    /**
     * Transfers the active call to the typed number and returns true only when a transfer was
     * requested, which lets dial clear the transfer flag. Without an active call it returns false
     * without any message. An empty number passes the first check only when more than one call
     * exists, and it is then still normalised and validated.
     */
    private fun processTransfer(numberToDial: String, account: Account?): Boolean {

        val activeCall = phoneCtrl.activeCall
        if (activeCall != null) {
            if (phoneCtrl.callCount > 1 || !TextUtils.isEmpty(numberToDial)) {
                var result = false
                val numberToDial =
                    PhoneNumberUtils.getCompletelyGoodPhoneNumber(
                        numberToDial,
                        settings.getBool(ESetting.FeaturePhoneNumberFormatting),
                        settings.getBool(ESetting.StripDash)
                    )

                if (!Validator.isValidUserName(numberToDial) && !Validator.isValidPhoneNumber(
                        numberToDial
                    )
                ) {
                    firePresenterEvent(
                        Events.SHOW_NOTIFICATION, arrayOf(
                            getString(Res.string.tWarning),
                            Html.fromHtml(getString(Res.string.tDialNumberIncorrect1)).toString()
                        )
                    )
                } else {
                    // Only a call that reports transfer as possible is transferred. After
                    // phoneCtrl.transfer is called, the view gets a "transferring to" message with
                    // the normalised number, then DIAL_FINISHED.
                    if (activeCall.isTransferPossible) {
                        firePresenterEvent(Events.REFRESH_NUMBER_TO_DIAL, "")

                        phoneCtrl.transfer(
                            activeCall.callId, numberToDial,
                            if (account != null) account.nickname else "", false
                        )


                        val tr = getString(Res.string.tPhoneTabTransferringTo)
                        firePresenterEvent(Events.SHOW_MESSAGE, "$tr $numberToDial")

                        firePresenterEvent(Events.DIAL_FINISHED)
                        result = true
                    } else {
                        firePresenterEvent(
                            Events.SHOW_MESSAGE,
                            getString(Res.string.tPhoneTabTransferNotPossible)
                        )
                    }
                }
                return result
            } else {
                firePresenterEvent(
                    Events.SHOW_MESSAGE,
                    getString(Res.string.msgTransferError)
                )
            }
        }
        return false
    }

    /**
     * Splits on the separator as a regular expression and drops trailing empty pieces. The callers
     * pass '@' and ':', which regex treats literally. Example: "bob@host" gives ["bob", "host"],
     * and "bob@" gives ["bob"].
     */
    private fun splitTrimmed(text: String, matchUponString: String): List<String> {
        return text.split(matchUponString.toRegex()).dropLastWhile { it.isEmpty() }
    }

    /**
     * Puts the last called address back into the dialer in shortened form. It strips a leading
     * "sip:" and any ';' parameters. Unless ShowUriDomain is set, it also drops the domain when it
     * equals the primary account's domain, with or without a port. Example:
     * "sip:bob@d1;transport=tcp" with account domain d1 becomes "bob". Nothing happens when there
     * is no last called number.
     */
    protected fun redial() {
        var lastCalled = getLastCalled()

        if (lastCalled.isNotEmpty()) {

            if (lastCalled.startsWith("sip:")) {
                lastCalled = lastCalled.substring(4)
            }

            val optionsIndex = lastCalled.indexOf(";")
            // The check is > 0, so a string that starts with ';' stays unchanged.
            if (optionsIndex > 0) {
                lastCalled = lastCalled.substring(0, optionsIndex)
            }

            // drop the domain part when it belongs to the primary account
            if (!settings.getBool(ESetting.ShowUriDomain)) {
                if (lastCalled.contains('@')) {
                    val account = accounts.primaryAccount
                    if (account != null) {
                        val domain = account!!.getStr(EAccountSetting.Domain)
                        val splitLst = splitTrimmed(lastCalled, "@")
                        // With nothing after '@', the account domain stands in, so the comparison
                        // below matches and only the user part is kept.
                        var uridomain = if (splitLst.size > 1) splitLst[1] else domain

                        if (uridomain == domain) {
                            lastCalled = splitLst[0]
                        } else if (uridomain.contains(":")) {
                            val domainArr = splitTrimmed(uridomain, ":")
                            if (domainArr.isNotEmpty() && domainArr[0].equals(domain)) {
                                lastCalled = splitTrimmed(lastCalled, "@")[0]
                            }
                        }
                    }
                }
            }

            // Stores the shortened number in the phone controller as well as showing it in the
            // field.
            phoneCtrl.setSavedDialerNumber(lastCalled)
            firePresenterEvent(Events.REFRESH_NUMBER_TO_DIAL, lastCalled)
        }
    }

    /**
     * If the primary account has a voicemail number, this either calls it at once when one-click
     * voicemail is on, or puts the number in the field. With no primary account or no number, it
     * shows a not-present notification.
     */
    fun processVoiceMail() {
        val account = accounts.primaryAccount
        val vmAddr = if (account != null) account.getStr(EAccountSetting.VMNumber) else ""

        if (!TextUtils.isEmpty(vmAddr)) {

            if (settings.getBool(ESetting.FeatureOneClickVMKeypadButton)) {
                callVoiceMail()
            } else {
                firePresenterEvent(Events.REFRESH_NUMBER_TO_DIAL, vmAddr)
            }
        } else {
            val notification = getString(Res.string.msgVMNumberNotPresent)
            val title = getString(Res.string.msgVMNumberNotPresentTitle)

            firePresenterEvent(Events.SHOW_NOTIFICATION, arrayOf(title, notification))
        }
    }

    fun playPressedButtonSound(keyCode: Int) {
        // Plays local feedback for a key press; unlike sendDtmf, nothing is sent into a call.
        playDTMF(getDtmfCode(keyCode), -1)
    }

    /**
     * Does nothing without a primary account. Otherwise it asks the controller to call voicemail
     * and fires DIAL_FINISHED, since callVoiceMail returns no result to check.
     */
    fun callVoiceMail() {
        val primaryAccount = accounts.primaryAccount
        if (primaryAccount != null) {
            phoneCtrl.callVoiceMail(primaryAccount)
            firePresenterEvent(Events.DIAL_FINISHED)
        }
    }

    /**
     * Passes the primary account, possibly null, to pushToVoIP. A non-null return is an error
     * description shown as a notification, and null means nothing is shown.
     */
    fun grabCall() {
        val primaryAccount = accounts.primaryAccount
        val errorDescription = phoneCtrl.pushToVoIP(primaryAccount)
        if (errorDescription != null)
            firePresenterEvent(
                Events.SHOW_NOTIFICATION,
                arrayOf(getString(Res.string.tPushToVoIPItem), errorDescription)
            )
    }

    fun longPressOneForVoicemail(): Boolean {
        return settings.getBool(ESetting.LongPressOneForVoicemail)
    }

    /**
     * Frees the T9 provider and raises the cleaned flag only if a provider existed, but fires
     * DATA_CLEARED in either case.
     */
    fun cleanup() {
        if (mDataProvider != null) {
            mDataProvider!!.clean()
            mDataProvider = null
            mCleaned = true
        }

        firePresenterEvent(Events.DATA_CLEARED)
    }

    /**
     * Plays the tone only when the audio manager exists, keypad tones are enabled and the ringer
     * is in normal mode, so silent and vibrate modes suppress it.
     */
    private fun playDTMF(toneType: Int, duration: Int) {
        if (audioManager != null && settings.getBool(ESetting.PlayKeypadTone)) {
            val mode = audioManager!!.ringerMode
            if (mode == AudioManager.RINGER_MODE_NORMAL) {
                phoneCtrl.playDtmf(toneType)
            }
        }
    }

    fun isFeatureSuggestionBgReplace(): Boolean {
        return settings.getBool(ESetting.FeatureSuggestionBgImgReplace)
    }

    fun getSuggestionBgUrl(): String {
        return settings.getStr(ESetting.ContactsSuggestionBgImageUrl)
    }

    /**
     * Converts a keypad key code to a ToneGenerator DTMF constant; any other key falls back to a
     * fixed value.
     */
    private fun getDtmfCode(eventKeycode: Int): Int {
        return when (eventKeycode) {
            KeyEvent.KEYCODE_0 -> ToneGenerator.TONE_DTMF_0
            KeyEvent.KEYCODE_1 -> ToneGenerator.TONE_DTMF_1
            KeyEvent.KEYCODE_2 -> ToneGenerator.TONE_DTMF_2
            KeyEvent.KEYCODE_3 -> ToneGenerator.TONE_DTMF_3
            KeyEvent.KEYCODE_4 -> ToneGenerator.TONE_DTMF_4
            KeyEvent.KEYCODE_5 -> ToneGenerator.TONE_DTMF_5
            KeyEvent.KEYCODE_6 -> ToneGenerator.TONE_DTMF_6
            KeyEvent.KEYCODE_7 -> ToneGenerator.TONE_DTMF_7
            KeyEvent.KEYCODE_8 -> ToneGenerator.TONE_DTMF_8
            KeyEvent.KEYCODE_9 -> ToneGenerator.TONE_DTMF_9
            KeyEvent.KEYCODE_STAR -> ToneGenerator.TONE_DTMF_S
            KeyEvent.KEYCODE_POUND -> ToneGenerator.TONE_DTMF_P
            else -> 24
        }
    }

    companion object {
        private const val TAG = "DialerPresenter"
    }
}
