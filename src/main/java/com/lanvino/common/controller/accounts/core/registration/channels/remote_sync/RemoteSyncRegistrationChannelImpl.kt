/*
 * Runs a registration channel that drives an SmsSyncModule connection and mirrors its progress as
 * an ERemoteSyncRegistrationState. A register action first checks the feature and Wi-Fi-only
 * flags, then sets Connecting, calls connect and subscribes to the module's state stream. Each
 * emission is wrapped as a StateChange.ConnectionStatus action and handed to putOnThread.
 * stateChangeAction maps such actions onto channel states. Unregister and delete both set
 * Disconnected, but only unregister also disconnects the module, and only when the feature is on.
 * stateChangeTimeout fails a Connecting channel with an internal timeout error.
 */
package com.lanvino.common.controller.accounts.core.registration.channels.remote_sync

import android.content.Context

import com.lanvino.common.R
import com.lanvino.common.controller.accounts.core.AccountData
import com.lanvino.common.controller.accounts.core.registration.RegistrationRequestContext
import com.lanvino.common.controller.accounts.core.registration.actions.ERegistrationAction
import com.lanvino.common.controller.accounts.core.registration.actions.RegistrationAction
import com.lanvino.common.controller.accounts.core.registration.channels.AbstractRegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelError
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelObserver
import com.lanvino.common.controller.accounts.core.registration.channels.RegistrationChannelError
import com.lanvino.common.controller.accounts.core.utils.AccountsLog
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.im.remotestorage.smssync.SmsSyncModule
import com.lanvino.common.controller.remotesync.ERemoteSyncState
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.kotlin.ensure
import com.lanvino.common.network.INetworkObserver
import com.lanvino.common.network.NetworkModule
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.counterpath.sdk.android.SipPhoneAndroid

import io.reactivex.disposables.Disposable

import java.util.EnumSet

class RemoteSyncRegistrationChannelImpl(context: Context,
                                        private val sipPhoneAndroid: SipPhoneAndroid,
                                        private val accountData: AccountData,
                                        observer: IRegistrationChannelObserver,
                                        id: String,
                                        private val settings: ISettingsReader<ESetting>,
                                        private val networkModule: NetworkModule,
                                        imData: ImData) :
        AbstractRegistrationChannel(context, sipPhoneAndroid, accountData, observer, id) {
    /**
     * Each channel instance creates and owns its own module, and destroy() tears it down.
     */
    private val smsModule: SmsSyncModule = SmsSyncModule(accountData, sipPhoneAndroid, imData, context)
    /**
     * Holds the current subscription to smsModule.state; registerAction replaces it on every call.
     */
    private var mRemoteSyncDisposable: Disposable? = null

    init {
        // The state starts as an ERemoteSyncRegistrationState, so the typedState cast holds before
        // any action has run.
        mState = ERemoteSyncRegistrationState.Disconnected
    }

    override val channel: ERegistrationChannel
        get() = ERegistrationChannel.RemoteSync

    /**
     * Dereferences mContextRef with !!, so it throws NullPointerException once that reference has
     * been cleared.
     */
    private val context: Context
        get() = mContextRef.get()!!

    override fun getGlobalSettings(): Set<ESetting> = GlobalSettings
    override fun getAccountSettings(): Set<EAccountSetting> {
        return EnumSet.of(EAccountSetting.UserName, EAccountSetting.RemoteSyncPassword, EAccountSetting.RemoteSyncEnabled, EAccountSetting.RemoteSyncSupported,
                EAccountSetting.RemoteSyncServer, EAccountSetting.Disable3gCallAcc)
    }

    /**
     * The constructor is private, so only the nested subclasses can exist, and every instance
     * carries the StateChange action type.
     */
    private sealed class StateChange private constructor(requestContext: RegistrationRequestContext)
        : RegistrationAction(ERegistrationAction.StateChange, requestContext) {

        class ConnectionStatus(val msg: ERemoteSyncState,
                               requestContext: RegistrationRequestContext)
            : StateChange(requestContext)
    }

    override fun createAction(action: RegistrationAction) {
        AccountsLog.d(TAG, "createAction - origin: " + action.requestContext.origin.name)
    }

    override fun deleteAction(action: RegistrationAction) {
        AccountsLog.d(TAG, "deleteAction - origin: " + action.requestContext.origin.name)
        // Only the channel state changes here; smsModule is neither disconnected nor touched.
        setTypedState(ERemoteSyncRegistrationState.Disconnected, null,
                action.requestContext)
    }

    override fun registerAction(action: RegistrationAction) {
        AccountsLog.d(TAG, "registerAction - origin: " + action.requestContext.origin.name)
        // With the feature off, nothing happens beyond the debug crash. The state is left as it
        // was and no connection is attempted.
        if (!settings.getBool(ESetting.FeatureRemoteSync)) {
            CrashInDebug.with(TAG, "Feature is turned off.")
            return
        }
        // When Wi-Fi-only registration is on and the connection type is anything other than WIFI,
        // the channel fails immediately with a not-on-Wi-Fi error. The SMS module is never
        // contacted in that case.
        if (settings.getBool(ESetting.FeatureWifiOnlyRegistration) && networkModule.getConnectionType() !== INetworkObserver.ENetworkType.WIFI) {
            val error = RegistrationChannelError(
                ERegistrationChannel.RemoteSync,
                17,
                context.getString(R.string.tNotConnectedToWiFi)
            )
            setTypedState(ERemoteSyncRegistrationState.ConnectionFailed, error, action.requestContext)
            return
        }

        // Connecting is set before connect(), so stateChangeTimeout sees a Connecting state and
        // later module emissions overwrite it.
        setTypedState(ERemoteSyncRegistrationState.Connecting, null, action.requestContext)
        smsModule.connect()
        // Drops any earlier subscription first. Otherwise repeated register calls would leave
        // several subscribers, each posting the same state changes.
        mRemoteSyncDisposable?.dispose()
        mRemoteSyncDisposable = smsModule.state.subscribe({
            Log.d(TAG, "onconnectionstate: $it")
            // Every emission gets a fresh request context labelled as coming from the observable,
            // not from the action that started registration.
            val origin: RegistrationRequestContext.IOrigin = RegistrationRequestContext.Origin("Remote sync observable")
            val requestContext = RegistrationRequestContext(origin)
            putOnThread(StateChange.ConnectionStatus(it, requestContext))
        }, {})
    }

    override fun unregisterAction(action: RegistrationAction) {
        AccountsLog.d(TAG, "unregisterAction - origin: " + action.requestContext.origin.name)
        // Disconnected is set even when the feature is off; the module is only disconnected when
        // the feature is on.
        setTypedState(ERemoteSyncRegistrationState.Disconnected, null, action.requestContext)

        if (!settings.getBool(ESetting.FeatureRemoteSync)) {
            return
        }

        AccountsLog.d(TAG, "Disconnecting.")
        smsModule.disconnect()
    }

    override fun stateChangeAction(action: RegistrationAction) {
        // This is an unchecked cast: any action that is not a ConnectionStatus throws
        // ClassCastException.
        val status = action as StateChange.ConnectionStatus
        AccountsLog.d(TAG, "stateChangeAction - origin: " + status.requestContext.origin.name)
        setTypedState(mapSdkConnectionStateToChannelState(status.msg), null,
                status.requestContext)
    }

    override fun stateChangeTimeout() {
        AccountsLog.d(TAG, "stateChangeTimeout")
        val ensure = ensure
        // A timeout only changes anything while Connecting, where it moves to ConnectionFailed
        // with error code 1. In the other listed states it only triggers the debug crash.
        when (typedState) {
            ERemoteSyncRegistrationState.Connecting -> setTypedState(
                ERemoteSyncRegistrationState.ConnectionFailed,
                RegistrationChannelError(channel,
                    1,
                    "Internal timeout, register is taking too long."),
                RegistrationRequestContext(RegistrationRequestContext.Origin("StateChangeTimeout"))
            )
            ERemoteSyncRegistrationState.ConnectionFailed, ERemoteSyncRegistrationState.Connected, ERemoteSyncRegistrationState.Disconnected -> CrashInDebug.with(
                TAG,
                "Unexpected call. State: $typedState"
            )
        }
    }

    /**
     * This cast relies on the state only ever being set to ERemoteSyncRegistrationState values, as
     * the init block and setTypedState do.
     */
    private val typedState: ERemoteSyncRegistrationState
        get() = state as ERemoteSyncRegistrationState

    private fun setTypedState(state: ERemoteSyncRegistrationState, error: IRegistrationChannelError?, requestContext: RegistrationRequestContext) {
        AccountsLog.d(TAG, "New state: $state, current state: " + this@RemoteSyncRegistrationChannelImpl.state)
        setState(state, error, requestContext)
    }

    override fun destroy(requestContext: RegistrationRequestContext) {
        // The base class is destroyed before the owned SMS module.
        super.destroy(requestContext)
        smsModule.destroy()
    }

    companion object {

        private const val TAG = "RemoteSyncRegistrationChannelImpl"
        /**
         * Returned by getGlobalSettings() as the global settings this channel reads.
         */
        val GlobalSettings: Set<ESetting> = EnumSet.of(
            ESetting.FeatureRemoteSync, ESetting.Allow3gCall, ESetting.ImPresence
        )
    }
}
