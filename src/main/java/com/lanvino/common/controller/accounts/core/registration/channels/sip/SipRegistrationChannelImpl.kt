/*
 * Runs one SIP account's registration as a state machine over ESipRegistrationState. The action
 * methods each handle one request, read the stored SipAccount and report the outcome through
 * setState. createAction has to come first: registerAction fails and unregisterAction reports
 * Unregistered while no SipAccount exists. SDK status events reach stateChangeAction only as
 * StatusChange actions handed to putOnThread. After deleteAction clears the account, those events
 * are dropped.
 */
package com.lanvino.common.controller.accounts.core.registration.channels.sip

import android.content.Context
import com.counterpath.sdk.SipAccount
import com.counterpath.sdk.handler.SipAccountHandler
import com.counterpath.sdk.pb.Account
import com.lanvino.common.controller.accounts.core.AccountData
import com.lanvino.common.controller.accounts.core.registration.RegistrationRequestContext
import com.lanvino.common.controller.accounts.core.registration.RegistrationRequestContext.Origin
import com.lanvino.common.controller.accounts.core.registration.actions.ERegistrationAction
import com.lanvino.common.controller.accounts.core.registration.actions.RegistrationAction
import com.lanvino.common.controller.accounts.core.registration.channels.AbstractRegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.ChannelUtils
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannelData
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelObserver
import com.lanvino.common.controller.accounts.core.registration.channels.RegistrationChannelError
import com.lanvino.common.controller.accounts.core.utils.AccountsLog
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.network.INetworkObserver
import com.lanvino.common.network.NetworkModule
import com.lanvino.common.sdkwrapper.SipStackManager
import com.lanvino.common.util.BrandedStrings
import java.util.EnumSet

/**
 * Registers a SIP account through the SDK: createAction makes the SipAccount on the app's SIP
 * stack (so its calls reach the call manager), registerAction enables it and the SDK's status
 * events, queued back onto the registration thread, move the channel along. A failed
 * registration carries the server's code and reason as its error. Like the XMPP channel, it does
 * not use mobile data while Allow3gCall or the account's mobile-data allowance is off.
 */
class SipRegistrationChannelImpl(
    context: Context,
    private val stack: SipStackManager,
    accountData: AccountData,
    observer: IRegistrationChannelObserver,
    id: String,
    private val mSettings: ISettingsReader<ESetting>,
    private val mNetworkModule: NetworkModule,
    private val mBrandedStrings: BrandedStrings
) : AbstractRegistrationChannel(context, stack.sipPhone, accountData, observer, id) {

    /**
     * Set by createAction and cleared by deleteAction; the register, unregister, delete and status
     * handlers all check it first.
     */
    private var mSdkAccount: SipAccount? = null

    /**
     * Kept in a field so deleteAction removes the same handler object that createAction added.
     */
    private val handler = SipAccountHandler { account, event ->
        AccountsLog.d(TAG, "onAccountStatusChanged $account $event")
        // The handler never sets state itself; stateChangeAction handles the event in turn with
        // the other queued actions.
        putOnThread(StatusChange(event, RegistrationRequestContext(Origin("SDKCallback"))))
    }

    init {
        // Unregistered, not Created, since no SipAccount exists until createAction runs.
        mState = ESipRegistrationState.Unregistered
    }

    /**
     * The !! throws NullPointerException if the reference no longer yields the AccountData.
     */
    private val accountData: AccountData
        get() = mAccountDataRef.get()!!

    override val channel: ERegistrationChannel
        get() = ERegistrationChannel.Sip

    /**
     * Puts the current SipAccount under SdkAccount, so callers get null there after deleteAction.
     */
    override fun getData(): MutableMap<ERegistrationChannelData, Any?> {
        val map = super.getData()
        map[ERegistrationChannelData.SdkAccount] = mSdkAccount
        return map
    }

    override fun getAccountSettings(): Set<EAccountSetting> = ACCOUNT_SETTINGS

    override fun getGlobalSettings(): Set<ESetting> = EnumSet.of(ESetting.Allow3gCall)

    /**
     * The SipAccount is made on the stack under the account's nickname, the key deleteAction later
     * removes it by; it is not enabled until registerAction.
     */
    override fun createAction(action: RegistrationAction) {
        val data = accountData
        val sdkAccount = stack.createSipAccount(data.nickname, ChannelUtils.mapSipAccountSettings(data))
        sdkAccount.addHandler(handler)
        mSdkAccount = sdkAccount
        setState(ESipRegistrationState.Created, null, action.requestContext)
    }

    /**
     * Checks run in order: no account fails with code -1; an already registered account goes
     * straight to Registered without enable(); on mobile data without allowance it fails with the
     * branded text, also code -1.
     */
    override fun registerAction(action: RegistrationAction) {
        val sdkAccount = mSdkAccount
        if (sdkAccount == null) {
            setState(ESipRegistrationState.RegistrationFailed,
                RegistrationChannelError(channel, -1, "The SIP account was not created"), action.requestContext)
            return
        }
        if (sdkAccount.isRegistered) {
            setState(ESipRegistrationState.Registered, null, action.requestContext)
            return
        }
        if (mNetworkModule.connectionType == INetworkObserver.ENetworkType.MOBILE && !accountData.isMobileDataAllowed(mSettings)) {
            setState(ESipRegistrationState.RegistrationFailed, RegistrationChannelError(channel, -1,
                mContextRef.get()!!.getString(mBrandedStrings.cellDataConnectionIsNotEnabled)), action.requestContext)
            return
        }
        // Registering is set before enable(): its events, queued behind this action, follow it.
        setState(ESipRegistrationState.Registering, null, action.requestContext)
        sdkAccount.enable()
    }

    /**
     * Skips disable() when there is nothing to take down. Example: after RegistrationFailed,
     * isRegistered is false and the state is not Registering, so the channel moves straight to
     * Unregistered.
     */
    override fun unregisterAction(action: RegistrationAction) {
        val sdkAccount = mSdkAccount
        if (sdkAccount == null || (!sdkAccount.isRegistered && state != ESipRegistrationState.Registering)) {
            setState(ESipRegistrationState.Unregistered, null, action.requestContext)
            return
        }
        // Set before disable(), as in registerAction, so the SDK's later Unregistered event
        // completes the sequence.
        setState(ESipRegistrationState.Unregistering, null, action.requestContext)
        sdkAccount.disable()
    }

    /**
     * With no account there is nothing to remove, and no state is set.
     */
    override fun deleteAction(action: RegistrationAction) {
        val sdkAccount = mSdkAccount ?: return
        // Detached first: the removal's events must not move a deleted channel.
        sdkAccount.removeHandler(handler)
        // Cleared before removal so stateChangeAction ignores any StatusChange still queued for
        // this account.
        mSdkAccount = null
        stack.removeSipAccount(accountData.nickname)
        setState(ESipRegistrationState.Deleted, null, action.requestContext)
    }

    override fun stateChangeAction(action: RegistrationAction) {
        // Expects a StatusChange; any other action type throws ClassCastException here.
        val event = (action as StatusChange).event
        if (mSdkAccount == null) return
        val context = action.requestContext
        // Each SDK status maps to the state of the same name. Only Failure carries an error, built
        // from the server's SIP status code and response text: a 403 reply gives code 403. Unknown
        // statuses are only logged.
        when (event.accountStatus) {
            Account.AccountStatus_Registering -> setState(ESipRegistrationState.Registering, null, context)
            Account.AccountStatus_Registered -> setState(ESipRegistrationState.Registered, null, context)
            Account.AccountStatus_Unregistering -> setState(ESipRegistrationState.Unregistering, null, context)
            Account.AccountStatus_Unregistered -> setState(ESipRegistrationState.Unregistered, null, context)
            Account.AccountStatus_Failure -> setState(ESipRegistrationState.RegistrationFailed,
                RegistrationChannelError(channel, event.signalingStatusCode, event.signalingResponseText), context)
            else -> AccountsLog.w(TAG, "Unknown SIP account status ${event.accountStatus}")
        }
    }

    /** Registering fails and Unregistering ends when the SDK stays silent too long. */
    override fun stateChangeTimeout() {
        // A separate origin marks that no request triggered this change. The Unregistering case
        // still carries an error, with code 1, even though it ends in Unregistered.
        val context = RegistrationRequestContext(Origin("StateChangeTimeout"))
        when (state) {
            ESipRegistrationState.Registering -> setState(ESipRegistrationState.RegistrationFailed,
                RegistrationChannelError(channel, 1, "Internal timeout, register is taking too long"), context)
            ESipRegistrationState.Unregistering -> setState(ESipRegistrationState.Unregistered,
                RegistrationChannelError(channel, 1, "Internal timeout, un-register is taking too long"), context)
            else -> AccountsLog.w(TAG, "Timeout in state $state")
        }
    }

    /**
     * Private, so only this channel's handler creates it to carry the SDK event through the queue.
     */
    private class StatusChange(val event: Account.AccountEvents.AccountStatusChangedEvent, requestContext: RegistrationRequestContext) :
        RegistrationAction(ERegistrationAction.StateChange, requestContext)

    companion object {
        private const val TAG = "SipRegistrationChannel"

        /**
         * mapSipAccountSettings copies only UserName, Domain, Password and DisplayName of these.
         */
        private val ACCOUNT_SETTINGS: Set<EAccountSetting> = EnumSet.of(
            EAccountSetting.UserName, EAccountSetting.Domain, EAccountSetting.Password,
            EAccountSetting.DisplayName, EAccountSetting.OutProxy, EAccountSetting.SipTransport,
            EAccountSetting.Disable3gCallAcc
        )
    }
}
