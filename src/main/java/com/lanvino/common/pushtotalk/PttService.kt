/*
 * Keeps one push-to-talk SDK service in step with app settings. Nine reactive sources are combined
 * and debounced, and each settled result calls configurePttService. That call either shuts down
 * any existing service and then creates, configures and starts a fresh one, or shuts the service
 * down and releases the wake lock. The current handle and connection status are published through
 * two behavior processors, so late subscribers get the latest value. SDK service events for any
 * handle but the current one are ignored, while session events go straight to the one stored
 * ISessionCallbacks.
 */
package com.lanvino.common.pushtotalk

import android.os.PowerManager

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.contacts.buddy.XmppBuddyNameFormatter
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.android.SystemServices
import com.lanvino.common.sdkwrapper.SipStackManager
import com.lanvino.common.util.AccountsRx
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.Optional
import com.lanvino.common.util.rx.RxSettings
import com.lanvino.common.util.rx.RxSettingsOwner
import com.lanvino.common.util.rx.StringSettingRxObservable
import com.counterpath.sdk.CpPushToTalk
import com.counterpath.sdk.CpPushToTalkApi
import com.counterpath.sdk.handler.CpPushToTalkHandler
import com.counterpath.sdk.pb.PushToTalk.PushToTalkEvents.PttEndpointListEvent
import com.counterpath.sdk.pb.PushToTalk.PushToTalkEvents.PttIncomingCallEvent
import com.counterpath.sdk.pb.PushToTalk.PushToTalkEvents.PttServiceStartedEvent
import com.counterpath.sdk.pb.PushToTalk.PushToTalkEvents.PttServiceStatusChangedEvent
import com.counterpath.sdk.pb.PushToTalk.PushToTalkEvents.PttSessionErrorEvent
import com.counterpath.sdk.pb.PushToTalk.PushToTalkEvents.PttSessionStateChangedEvent
import com.counterpath.sdk.pb.PushToTalk.PushToTalkIpAddressRange
import com.counterpath.sdk.pb.PushToTalk.PushToTalkServiceSettings
import com.counterpath.sdk.pb.PushToTalk.PttServiceStatus_Connected

import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.processors.FlowableProcessor
import io.reactivex.rxkotlin.Observables
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

/**
 * The PttService holds the Ptt Service handle.
 *
 * * The PTT service is started when PTT is enabled and a settings owner is set.
 * * The service is given the settings according to operating mode.
 *
 * The service is recreated, configured and started whenever the relevant
 * settings change, and shut down when PTT is disabled.
 * Session events from the CpPushToTalkHandler are forwarded to the
 * registered ISessionCallbacks.
 */
class PttService(
        private val settings: Settings,
        private val rxSettings: RxSettings,
        private val rxSettingsOwner: RxSettingsOwner,
        private val pushToTalk: PushToTalk,
        private val pttDebug: PttDebug,
        private val systemServices: SystemServices,
        private val sipStackManagerObservable: Observable<SipStackManager>,
        private val accountsRx: AccountsRx,
        private val xmppBuddies: XmppBuddies,
        private val xmppBuddyNameFormatter: XmppBuddyNameFormatter
) {

    /**
     * Receives session-level SDK events. These carry a CpPushToTalk rather than a service handle,
     * so the handler passes them on without the handle check used for service events.
     */
    interface ISessionCallbacks {
        fun onPttIncomingCall(cpPushToTalk: CpPushToTalk, data: PttIncomingCallEvent)
        fun onPttSessionStateChanged(cpPushToTalk: CpPushToTalk, data: PttSessionStateChangedEvent)
        fun onPttSessionError(cpPushToTalk: CpPushToTalk, data: PttSessionErrorEvent)
    }

    /**
     * Emits missing while no service exists, and the new handle only after startService has been
     * called on it. It does not wait for a Connected status.
     */
    val serviceHandleFlowable: Flowable<Optional<Int>>
        get() = serviceHandleProcessor
    /**
     * Serialized because onNext is called both from the debounce's computation thread and from
     * whichever thread calls destroy.
     */
    private val serviceHandleProcessor: FlowableProcessor<Optional<Int>> = BehaviorProcessor.createDefault<Optional<Int>>(Optional.missing<Int>()).toSerialized()

    val serviceStatusFlowable: Flowable<PttServiceStatusChangedEvent>
        get() = serviceStatusProcessor

    /**
     * The default, empty event stands for "no status". It is emitted again on every restart and
     * shutdown, so a Connected status from an old service never lingers.
     */
    private val serviceStatusProcessor: FlowableProcessor<PttServiceStatusChangedEvent> = BehaviorProcessor.createDefault(PttServiceStatusChangedEvent()).toSerialized()

    /**
     * Obtained lazily from the SIP stack's phone on the first enabled configuration, then reused.
     * The handler is added to it only at that moment.
     */
    private var pushToTalkApi: CpPushToTalkApi? = null
    /**
     * Not reference counted, so the acquire on every reconfiguration needs no matching releases,
     * and one release frees it. It stays held for as long as PTT is configured as enabled.
     */
    private val wakeLock: PowerManager.WakeLock = systemServices.powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Bria:PTT").apply { setReferenceCounted(false) }

    /**
     * These five string settings feed only getWanModeSettings.
     */
    private val authServiceAddress = StringSettingRxObservable(settings, ESetting.PttAuthServiceAddress)
    private val authServiceApiKey = StringSettingRxObservable(settings, ESetting.PttAuthServiceApiKey)
    private val confServiceAddress = StringSettingRxObservable(settings, ESetting.PttConfServiceAddress)
    private val provisioningUsername = StringSettingRxObservable(settings, ESetting.ProvisioningUsername)
    private val provisioningPassword = StringSettingRxObservable(settings, ESetting.ProvisioningPassword)

    private val configurationDisposable: Disposable

    /**
     * Set from createPttService and never 0, because 0 is treated as a creation failure. It is
     * null while no service exists.
     */
    var pttServiceHandle: Int? = null
        private set

    /**
     * True only after a Connected status event for the current handle. Any other status, and every
     * restart or shutdown, sets it back to false.
     */
    var serviceStarted: Boolean = false
        private set

    /**
     * Holds a single listener. While it is null, session events are dropped.
     */
    private var sessionCallbacks: ISessionCallbacks? = null

    private val mPushToTalkHandler = object : CpPushToTalkHandler() {
        override fun onPttServiceStarted(serviceHandle: Int, evt: PttServiceStartedEvent) {
            Log.d(TAG, "PTT service started - service handle: $serviceHandle")
            // Events from a handle that a reconfiguration has already shut down can still arrive.
            // For example, after handle 3 is replaced by 4, a late event for 3 returns here.
            if (pttServiceHandle != serviceHandle) return

            pttDebug.serviceStartedEvent = evt
        }

        override fun onPttServiceStatusChanged(serviceHandle: Int, evt: PttServiceStatusChangedEvent) {
            Log.d(TAG, "service handle: $serviceHandle" +
                    ", status: ${evt.serviceStatus}" +
                    ", reason: ${evt.serviceReason}" +
                    ", transport: ${evt.transport}" +
                    ", description: ${evt.statusDescription}")

            if (pttServiceHandle != serviceHandle) return

            serviceStarted = evt.serviceStatus == PttServiceStatus_Connected
            pttDebug.serviceStatusEvent = evt
            serviceStatusProcessor.onNext(evt)
        }

        override fun onPttSessionStateChanged(cpPushToTalk: CpPushToTalk, evt: PttSessionStateChangedEvent) {
            sessionCallbacks?.onPttSessionStateChanged(cpPushToTalk, evt)
        }

        override fun onPttIncomingCall(cpPushToTalk: CpPushToTalk, data: PttIncomingCallEvent) {
            sessionCallbacks?.onPttIncomingCall(cpPushToTalk, data)
        }

        override fun onPttSessionError(cpPushToTalk: CpPushToTalk, evt: PttSessionErrorEvent) {
            sessionCallbacks?.onPttSessionError(cpPushToTalk, evt)
        }

        override fun onPttEndpointList(serviceHandle: Int, evt: PttEndpointListEvent) {
            Log.d(TAG, "onPttEndpointList")
            if (pttServiceHandle != serviceHandle) return

            // queryEndpoints clears pttDebug.endpoints before asking, so this list starts empty
            // for each query.
            pttDebug.handlePttEndpointListEvent(evt)
        }
    }

    /**
     * LAN values are applied only when the mode is not Wan, and WAN values only when it is. Both
     * are still part of ConfigurationData, so a change to either one restarts the service in any
     * mode.
     */
    private data class LanModeSettings(val unicastPort: Int, val unicastIpRanges: List<PttUnicastIpRange>)
    private data class WanModeSettings(val authServiceAddress: String, val authServiceApiKey: String,
                                       val confServiceAddress: String, val username: String, val password: String)

    /**
     * combineLatest emits nothing until all nine sources have emitted once, so no service is
     * created before then. distinctUntilChanged compares ConfigurationData by data-class equality,
     * which drops identical re-emissions. The debounce runs configurePttService on the computation
     * scheduler. For example, three changes 10 ms apart lead to one call, made 30 ms after the
     * last change.
     */
    init {
        configurationDisposable =
                Observables.combineLatest(
                        rxSettingsOwner.behaviorObservable,
                        sipStackManagerObservable,
                        pushToTalk.isEnabledObservable(),
                        accountsRx.accountsObservable,
                        pushToTalk.pttOperationModeFlowable.toObservable(),
                        getLanModeSettings(),
                        getWanModeSettings(),
                        rxSettings.pttKeepAlive,
                        rxSettings.pttChannels
                ) { settingsOwner: String, sipStackManager: SipStackManager,
                    pttEnabled: Boolean, sipAndXmppAccounts: List<Account>,
                    pttOperationMode: PttOperationMode, lanModeSettings: LanModeSettings,
                    wanModeSettings: WanModeSettings, pttKeepAlive: Boolean,
                    pttChannels: List<String> ->
                    ConfigurationData(settingsOwner = settingsOwner,
                            sipStackManager = sipStackManager,
                            pttEnabled = pttEnabled,
                            pttOperationMode = pttOperationMode,
                            sipAndXmppAccounts = sipAndXmppAccounts,
                            lanModeSettings = lanModeSettings,
                            wanModeSettings = wanModeSettings,
                            pttKeepAlive = pttKeepAlive,
                            pttChannels = pttChannels)
                }.distinctUntilChanged()
                        // collapse bursts of settings changes into a single reconfiguration
                        .debounce(30, TimeUnit.MILLISECONDS, Schedulers.computation())
                        .subscribe(
                                { configurationData: ConfigurationData ->
                                    Log.d(TAG, "before configure service.  pttServiceHandle: $pttServiceHandle")
                                    // Exceptions thrown in here, such as the NullPointerException
                                    // when no API is available, reach the error consumer below.
                                    configurePttService(
                                            settingsOwner = configurationData.settingsOwner,
                                            sipStackManager = configurationData.sipStackManager,
                                            pttEnabled = configurationData.pttEnabled,
                                            pttOperationMode = configurationData.pttOperationMode,
                                            lanModeSettings = configurationData.lanModeSettings,
                                            wanModeSettings = configurationData.wanModeSettings,
                                            sipAndXmppAccounts = configurationData.sipAndXmppAccounts,
                                            pttKeepAlive = configurationData.pttKeepAlive,
                                            pttChannels = configurationData.pttChannels
                                    )
                                    Log.d(TAG, "Reconfigured service. pttServiceHandle: $pttServiceHandle")
                                },

                                { throwable: Throwable -> CrashInDebug.with(TAG, throwable) }
                        )
    }

    /**
     * Its equality covers every field, including the account and channel lists. Any element change
     * therefore counts as a new configuration.
     */
    private data class ConfigurationData(
            val settingsOwner: String,
            val sipStackManager: SipStackManager,
            val pttEnabled: Boolean,
            val pttOperationMode: PttOperationMode,
            val sipAndXmppAccounts: List<Account>,
            val lanModeSettings: LanModeSettings,
            val wanModeSettings: WanModeSettings,
            val pttKeepAlive: Boolean,
            val pttChannels: List<String>
    )

    /**
     * The handle is shut down before it is cleared, and both processors are reset so subscribers
     * see no service. The handler is removed last, but pushToTalkApi itself stays assigned.
     */
    fun destroy() {
        // dispose of configuration subscription
        configurationDisposable.dispose()
        // shut down the service, release the wake lock and unregister the SDK handler
        pttServiceHandle?.let { handle -> pushToTalkApi?.shutdownService(handle) }
        pttServiceHandle = null
        serviceStarted = false
        serviceHandleProcessor.onNext(Optional.missing())
        serviceStatusProcessor.onNext(PttServiceStatusChangedEvent())
        if (wakeLock.isHeld) {
            wakeLock.release()
        }
        pushToTalkApi?.removeHandler(mPushToTalkHandler)
    }

    /**
     * Sets the callback listener that receives the PTT session callbacks
     * forwarded from the SDK handler.
     */
    fun setSessionCallbackListener(sessionCallbacks: ISessionCallbacks) {
        // Replaces any earlier listener. Only the latest one receives events.
        this.sessionCallbacks = sessionCallbacks
    }

    /**
     * Every enabled call rebuilds the service from scratch, even when only the channel list
     * changed. Nothing is updated in place.
     */
    private fun configurePttService(
            settingsOwner: String,
            sipStackManager: SipStackManager,
            pttEnabled: Boolean,
            pttOperationMode: PttOperationMode,
            lanModeSettings: LanModeSettings,
            wanModeSettings: WanModeSettings,
            sipAndXmppAccounts: List<Account>,
            pttKeepAlive: Boolean,
            pttChannels: List<String>
    ) {

        Log.d(TAG, "settingsOwner: $settingsOwner, pttEnabled $pttEnabled")

        // An empty settings owner counts the same as PTT being disabled.
        if (settingsOwner.isNotEmpty() && pttEnabled) {
            Log.d(TAG, "Service should be started. pttEnabled $pttEnabled, pttServiceHandle: $pttServiceHandle, lanModeSettings: $lanModeSettings")
            Log.d(TAG, "pttChannels $pttChannels")

            Log.d(TAG, "Acquiring wake lock.")
            wakeLock.acquire()
            Log.d(TAG, "Wake lock acquired.")

            // The status is reset before the restart so subscribers never pair an old Connected
            // status with the new service.
            serviceStarted = false
            serviceStatusProcessor.onNext(PttServiceStatusChangedEvent())

            // The null check sits inside apply because CpPushToTalkApi.get may return null. The
            // field is assigned and the handler added only once a value is available.
            val pushToTalkApi = pushToTalkApi ?: CpPushToTalkApi.get(sipStackManager.sipPhone).apply {
                if (this == null) throw NullPointerException()

                this@PttService.pushToTalkApi = this

                // Install the callback handler to receive callbacks from the SDK
                addHandler(mPushToTalkHandler)
            }

            // Create PTT service
            if (pttServiceHandle == null) {
                Log.d(TAG, "Creating service. pttServiceHandle is null")
                val createPttService = pushToTalkApi.createPttService()
                // On failure the handle stays null and nothing is configured or published. The
                // next configuration then takes the creation path again.
                if (createPttService == 0) {
                    CrashInDebug.with(TAG, "Failed to create PTT service.")
                    return
                }
                pttServiceHandle = createPttService
                Log.d(TAG, "Created service. pttServiceHandle: $createPttService")
            } else {
                serviceHandleProcessor.onNext(Optional.missing())
                pushToTalkApi.shutdownService(pttServiceHandle!!)
                pttServiceHandle = null
                Log.d(TAG, "Shutdown pttService and clear pttServiceHandle")

                val createPttService = pushToTalkApi.createPttService()
                if (createPttService == 0) {
                    CrashInDebug.with(TAG, "Failed to create PTT service.")
                    return
                }
                pttServiceHandle = createPttService
                Log.d(TAG, "Created service. New pttServiceHandle = $createPttService")
            }

            // Configure the PTT service
            val serviceSettings = PushToTalkServiceSettings().apply {
                keepAliveEnabled = pttKeepAlive
                // Accounts for which fromAccount returns null add no identity.
                val identities = mutableListOf<PttIdentity>()
                sipAndXmppAccounts.forEach { account ->
                    PttIdentity.fromAccount(account, xmppBuddies, xmppBuddyNameFormatter)?.let { identity -> identities.add(identity) }
                }
                // The identities are sorted by PttIdentity's natural ordering, so the order of
                // local identities does not depend on the order of the account list.
                val sdkIdentities = identities.sorted().map { identity -> identity.toSdkIdentity() }
                sdkIdentities.forEach { identity -> addLocalIdentities(identity) }
            }

            pttDebug.operationMode = pttOperationMode
            with(serviceSettings) {
                // The mode decides which group of fields is set: auth, conference and credential
                // fields for Wan, or the unicast port and ranges otherwise.
                serviceType = pttOperationMode.sdkValue
                if (pttOperationMode == PttOperationMode.Wan) {
                    authServiceAddress = wanModeSettings.authServiceAddress
                    val apiKey = wanModeSettings.authServiceApiKey
                    // Only the key's length is logged, never its value.
                    Log.d(TAG, "api key length ${apiKey.length}")
                    authServiceApiKey = apiKey
                    confServiceAddress = wanModeSettings.confServiceAddress
                    username = wanModeSettings.username
                    password = wanModeSettings.password
                } else {
                    unicastPort = lanModeSettings.unicastPort
                    // An empty range list adds no unicast ranges.
                    lanModeSettings.unicastIpRanges.forEach { range ->
                        val ipRange = PushToTalkIpAddressRange().apply {
                            ipAddrStart = range.start
                            ipAddrEnd = range.end
                        }
                        addUnicastIpRanges(ipRange)
                    }
                }
            }

            pttDebug.pushToTalkServiceSettings = serviceSettings
            Log.d(TAG, "configureService")
            // The order is configure, then subscribe to channels, then start, and only then
            // publish the handle. Subscribers therefore see a handle that has already been
            // started.
            pushToTalkApi.configureService(pttServiceHandle!!, serviceSettings)
            pushToTalkApi.setChannelSubscriptions(pttServiceHandle!!, pttChannels)
            Log.d(TAG, "startService. pttServiceHandle = $pttServiceHandle")

            pushToTalkApi.startService(pttServiceHandle!!)
            serviceHandleProcessor.onNext(Optional.strict(pttServiceHandle!!))
        } else {
            Log.d(TAG, "Service should not be started.")
            // The shutdown block runs only if a handle exists. The wake lock check below runs
            // either way, so a disabled configuration always frees the lock.
            pttServiceHandle?.let { handle ->
                Log.d(TAG, "Handle exists, shutting down.")
                pushToTalkApi?.shutdownService(handle)
                Log.d(TAG, "Shutting down. pttServiceHandle = $pttServiceHandle")
                pttServiceHandle = null
                serviceStarted = false
                serviceHandleProcessor.onNext(Optional.missing())
                serviceStatusProcessor.onNext(PttServiceStatusChangedEvent())
            }

            if (wakeLock.isHeld) {
                Log.d(TAG, "Releasing wake lock.")
                wakeLock.release()
                Log.d(TAG, "Wake lock released.")
            } else {
                Log.d(TAG, "Wake lock not held.")
            }
        }
    }

    /**
     * Requires an enabled configuration that succeeded, meaning both the API and the handle are
     * set. Otherwise a !! throws, and it also throws if the SDK returns no session.
     */
    fun createPttSession(): CpPushToTalk {
        return pushToTalkApi!!.createPttSession(pttServiceHandle!!)!!
    }

    fun queryEndpoints() {
        // The reply arrives later through onPttEndpointList, which fills the list that was just
        // cleared.
        pttDebug.endpoints.clear()
        pushToTalkApi!!.queryEndpointList(pttServiceHandle!!)
    }

    /**
     * Emits a new WanModeSettings whenever any of the five settings changes, once all five have a
     * value.
     */
    private fun getWanModeSettings(): Observable<WanModeSettings> {
        return Observables.combineLatest(
                authServiceAddress.observable,
                authServiceApiKey.observable,
                confServiceAddress.observable,
                provisioningUsername.observable,
                provisioningPassword.observable
        ) { authServiceAddress, authServiceApiKey, confServiceAddress, username, password ->
            WanModeSettings(
                    authServiceAddress = authServiceAddress,
                    authServiceApiKey = authServiceApiKey,
                    confServiceAddress = confServiceAddress,
                    username = username,
                    password = password)
        }
    }

    /**
     * Emits once both the port and the ranges have values, then on every change to either one.
     */
    private fun getLanModeSettings(): Observable<LanModeSettings> {
        return Observables.combineLatest(
                rxSettings.pttUnicastPort,
                rxSettings.pttUnicastIpRanges
        ) { unicastPort, unicastIpRanges ->
            LanModeSettings(
                    unicastPort = unicastPort,
                    unicastIpRanges = unicastIpRanges)
        }
    }

    companion object {
        private const val TAG = "PttService"
    }
}
