/*
 * Keeps a notification channel of the SIP SDK connected while the feature flag and enable setting
 * are on and a username is set, and turns incoming provisioning notifications into logout or
 * reprovision actions. The constructor subscribes one pipeline that combines the latest SIP stack,
 * the should-start flag and the channel settings built from settings. After a 100 ms debounce,
 * each emission creates the API once, then either replaces the channel (disconnect, create,
 * configure, connect) or disconnects it. SDK notifications are mapped to EventType, and
 * provisioning payloads are parsed into Command. Logout and reprovision wait, retrying each
 * second, while a call or conference is live.
 */
package com.lanvino.common.sns

import android.content.Context
import android.content.Intent

import com.lanvino.common.controller.collaboration.CollaborationController
import com.lanvino.common.controller.phone.callsapi.ICallsApi
import com.lanvino.common.controller.provisioning.core.IProvisioning
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.rx.combineLatest
import com.lanvino.common.sdkwrapper.SipStackManager
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.ThreadExecutors
import com.lanvino.common.util.rx.BoolSettingFlowable
import com.lanvino.common.util.rx.RxSettingsOwner
import com.lanvino.common.util.rx.StringSettingFlowable
import com.counterpath.sdk.SipPhone
import com.counterpath.sdk.StrettoNotificationChannel
import com.counterpath.sdk.StrettoNotificationServiceApi
import com.counterpath.sdk.handler.StrettoNotificationServiceHandler
import com.counterpath.sdk.pb.NotificationService
import com.counterpath.sdk.pb.WebSocketSettings

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.Flowables
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import org.json.JSONObject
import org.threeten.bp.Duration

/**
 * A class responsible for listening to notifications coming from stretto and applying them accordingly.
 */
class StrettoNotificationService(
        private val context: Context,
        sipStackManagerObservable: Observable<SipStackManager>,
        private val settings: Settings,
        private val rxSettingsOwner: RxSettingsOwner,
        private val callsApi: ICallsApi,
        private val collaborationController: CollaborationController,
        private val provisioning: IProvisioning) {

    /**
     * Created by the first pipeline emission and then kept; the handler is added only at that
     * moment, so it is registered once.
     */
    private var api: StrettoNotificationServiceApi? = null
    /**
     * Assigned only in the subscriber below, on the computation scheduler; the off path
     * disconnects it but keeps the reference.
     */
    private var channel: StrettoNotificationChannel? = null
    private val featureSnsFlowable = BoolSettingFlowable(settings, ESetting.FeatureStrettoNotificationService)
    private val snsEnabledFlowable = BoolSettingFlowable(settings, ESetting.StrettoNotificationServiceEnabled)
    private val snsGroupFlowable = StringSettingFlowable(settings, ESetting.SnsGroup)
    private val snsWebSocketUrlFlowable = StringSettingFlowable(settings, ESetting.SnsWebSocketUrl)
    private val pushTokenFlowable = StringSettingFlowable(settings, ESetting.GcmRegistrationId)
    private val provisionedLicenseKeyFlowable = StringSettingFlowable(settings, ESetting.ProvisionedLicenseKey)

    /**
     * Only notifications lead to action; state changes and errors are just logged.
     */
    private val apiHandler = object: StrettoNotificationServiceHandler() {
        override fun onNotification(channel: StrettoNotificationChannel, evt: NotificationService.NotificationHandlerEvents.OnNotificationEvent) {
            Log.d(TAG, "Type: ${evt.eventType}, data: ${evt.eventData}")
            handleNotification(evt.eventType, evt.eventData, evt.eventDateMillis)
        }

        override fun onChannelStateChanged(channel: StrettoNotificationChannel, evt: NotificationService.NotificationHandlerEvents.OnChannelStateChangedEvent) {
            Log.d(TAG, "New state: ${evt.newState}, old state: ${evt.oldState}")
        }

        override fun onError(channel: StrettoNotificationChannel, evt: NotificationService.NotificationHandlerEvents.onErrorEvent) {
            Log.d(TAG, "Error number: ${evt.errNum}, message: ${evt.errorText}")
        }
    }

    /**
     * combineLatest waits until all three sources have emitted, then re-emits the newest triple on
     * any change; errors end the subscription and go to CrashInDebug.
     */
    val diposable: Disposable = Flowables.combineLatest(
            sipStackManagerObservable.toFlowable(BackpressureStrategy.LATEST),
            getServiceShouldBeStartedFlowable(),
            getChannelSettingsFlowable())
            .debounce(100, TimeUnit.MILLISECONDS, Schedulers.computation())
            .observeOn(Schedulers.computation())
            .subscribe({ (sipStack, shouldBeConnected, channelSettings) ->
                if(api == null) {
                    Log.d(TAG, "Api does not exist. Creating...")
                    // If sipPhone is not a SipPhone, the cast throws, the error callback runs and
                    // the subscription ends.
                    api = StrettoNotificationServiceApi.get(sipStack.sipPhone as SipPhone)
                    api!!.addHandler(apiHandler)
                }

                // Any settings change while the channel should be up, such as a new push token,
                // builds a fresh channel instead of reconfiguring the old one.
                if(shouldBeConnected) {
                    Log.d(TAG, "Connecting to SNS...")

                    if(channel != null) {
                        Log.d(TAG, "Channel exists: ${channel!!.handle()}, disconnecting...")
                        channel!!.Disconnect()
                    }

                    Log.d(TAG, "Creating channel...")
                    channel = api!!.createChannel()

                    Log.d(TAG, "Configure channel ${channel!!.handle()}.")
                    // Configured before Connect so the new channel starts with the latest
                    // settings.
                    channel!!.ConfigureChannelSettings(channelSettings)

                    Log.d(TAG, "Connect to ${channel!!.handle()}.")
                    channel!!.Connect()
                }
                else {
                    Log.d(TAG, "Service should not be running.")

                    // After a disconnect, the old channel stays in the field, so the next connect
                    // disconnects it once more before replacing it.
                    if(channel != null) {
                        Log.d(TAG, "Disconnecting channel ${channel!!.handle()}...")
                        channel!!.Disconnect()
                    }
                }
            }, { error -> CrashInDebug.with(TAG, error) })

    /**
     * Creates a flowable that will post WebSocketSettings which are derived from url
     */
    private fun getWebSocketSettingsFlowable(): Flowable<WebSocketSettings> {
        // Each URL emission becomes a new WebSocketSettings that carries only that URL.
        return snsWebSocketUrlFlowable.flowable.map { url ->
            val out = WebSocketSettings()
            out.webSocketURL = url
            return@map out
        }
    }

    private fun getChannelSettingsFlowable(): Flowable<NotificationService.ChannelSettings> {
        // The emitted value is used as the username; LATEST keeps only the newest one if
        // downstream lags.
        val behaviourUsernameFlowable = rxSettingsOwner.behaviorObservable.toFlowable(BackpressureStrategy.LATEST)
        // Any of the five inputs changing rebuilds the whole ChannelSettings. The provisioning
        // password is read directly from settings, so a change to it alone does not emit.
        return combineLatest(
                behaviourUsernameFlowable,
                snsGroupFlowable.flowable,
                getWebSocketSettingsFlowable(),
                pushTokenFlowable.flowable,
                provisionedLicenseKeyFlowable.flowable
        ).observeOn(Schedulers.computation()) //So that anybody subscribing to this can get notified on computation thread.
                .map { (username, snsGroup, webSocketSettings, pushToken, licenseKey) ->
                    createChannelSettings(context, snsGroup, username, settings, webSocketSettings, pushToken, licenseKey)
                }
    }

    /**
     * Decides if Stretto Notification Service should be started.
     */
    private fun getServiceShouldBeStartedFlowable(): Flowable<Boolean> {
        // For example, (true, true, "") maps to false, so an account with an empty username keeps
        // the channel disconnected.
        return Flowables.combineLatest(
                featureSnsFlowable.flowable,
                snsEnabledFlowable.flowable,
                rxSettingsOwner.behaviorObservable.toFlowable(BackpressureStrategy.LATEST))
                .observeOn(Schedulers.computation())
                .map { (featureSnsFlowable, snsEnabledFlowable, username) ->
                    featureSnsFlowable && snsEnabledFlowable && username.isNotEmpty()
                }
    }

    fun ensureServiceStarted() {

    }

    private enum class EventType {
        Unknown,
        ServiceMessage,
        Provisioning;

        companion object {
            /**
             * Matching is exact. Any string other than the three listed ones reports through
             * CrashInDebug and still yields Unknown.
             */
            fun fromSdkValue(value: String): EventType {
                when(value) {
                    "CSM" -> return ServiceMessage
                    "PROV" -> return Provisioning
                    "UNK" -> return Unknown
                }

                CrashInDebug.with(TAG, "Unknown value: $value")
                return Unknown
            }
        }
    }

    /**
     * Handles parsing and redirecting of incoming notifications.
     */
    private fun handleNotification(eventTypeString: String, eventData: String, eventDateMillis: Long) {
        val eventType = EventType.fromSdkValue(eventTypeString)

        // Only provisioning notifications lead to an action.
        when(eventType) {
            EventType.ServiceMessage -> Log.w(TAG, "Got service message, don't know what to do with it.")
            EventType.Provisioning -> handleProvisioningNotification(eventData)
            EventType.Unknown -> Log.w(TAG, "Got Unknown.")
        }
    }

    private fun handleProvisioningNotification(eventData: String) {
        // Routes through the public overload, so JSON-derived and directly supplied commands share
        // one dispatch.
        val command = Command.parseJson(eventData)
        handleProvisioningNotification(command)
    }

    enum class Command {
        Error,
        Unknown,
        Refresh,
        Logout;

        companion object {
            /**
             * For example, {"cmd":"refresh"} gives Refresh and {"cmd":"Refresh"} gives Unknown
             * because the match is case-sensitive. Malformed JSON or a missing "cmd" key makes
             * JSONObject throw, which gives Error.
             */
            fun parseJson(jsonString: String): Command {
                try {
                    val jObj = JSONObject(jsonString)
                    val command = jObj.getString("cmd")

                    when(command) {
                        "refresh" -> return Refresh
                        "logout" -> return Logout
                        else -> return Unknown
                    }
                }
                catch(e: Exception) {
                    CrashInDebug.with(TAG, e)
                }

                // Reached only when parsing threw.
                return Error
            }
        }
    }

    /**
     * Public, so a Command can be applied without going through JSON.
     */
    fun handleProvisioningNotification(command: Command) {
        when(command) {
            Command.Logout -> logout()
            Command.Refresh -> reprovision()
            Command.Unknown -> Log.w(TAG, "Got an unknown command.")
            Command.Error -> Log.e(TAG, "Got an error.")
        }
    }

    private fun logout() {
        // Reschedules itself every second for as long as a call or live conference exists; the
        // retries have no limit.
        if(callsApi.mostImportantCall != null || collaborationController.isConferenceLive) {
            Log.inDebug(TAG, "In conversation, postponing logout.")
            ThreadExecutors.scheduleWorkWithDelay(Duration.ofSeconds(1), {logout()})
            return
        }

        Log.d(TAG, "Executing logout command.")

        // The session is logged out before the login screen is started.
        provisioning.logOut()
        // As the menu log-outs do, the log-in replaces whatever the user sees.
        context.startActivity(Intent(context, ModuleClassFinder.getInstance().loginActivityClass)
                .putExtra("AVOID_WIZARD", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }

    private fun reprovision() {
        // Uses the same one-second postponement as logout, so a refresh never interrupts a call or
        // conference.
        if(callsApi.mostImportantCall != null || collaborationController.isConferenceLive) {
            Log.inDebug(TAG, "In conversation, postponing reprovision.")
            ThreadExecutors.scheduleWorkWithDelay(Duration.ofSeconds(1), {reprovision()})
            return
        }

        Log.d(TAG, "Reprovision.")

        provisioning.triggerRefresh()
    }
}
