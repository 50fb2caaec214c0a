/*
 * Drives push-to-talk sessions. User input (screen taps, a hardware button broadcast, dialog
 * requests) and PTT service callbacks (incoming call, state change, error) drive one current
 * PttSession held in a BehaviorSubject. A session moves from None to Tentative (dialog open, no
 * SDK object) to Ongoing (SDK object with mirrored state). It goes back to Tentative or None when
 * the SDK reports Idle. Rx subscriptions on that subject set microphone and speaker mute, pick the
 * audio output and close stale dialogs, while a PublishSubject feeds call log entries to
 * PttCallLog. Phone calls, SIP calls, unsuitable networks and loss of the PTT service all end the
 * session through terminateSession.
 */
package com.lanvino.common.pushtotalk

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.Looper
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import com.lanvino.common.R
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.calllog.PttCallLog
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttCallLogEntity
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttCallType
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttSessionType
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.contacts.buddy.XmppBuddyNameFormatter
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.phone.callsapi.CallInfo
import com.lanvino.common.controller.phone.callsapi.CallsApiAdapter
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.modules.android.BackgroundOrForegroundObservable
import com.lanvino.common.modules.android.BackgroundOrForegroundState
import com.lanvino.common.modules.android.SystemServices
import com.lanvino.common.modules.android.Toaster
import com.lanvino.common.notification.NotificationPtt
import com.lanvino.common.permission.PermissionChecker
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.sdkwrapper.SipStackManager
import com.lanvino.common.sdkwrapper.SoundManager
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.Log
import com.lanvino.common.util.SyncObservableDelegate
import com.lanvino.common.util.ThreadExecutors
import com.lanvino.common.util.dumpToString
import com.counterpath.sdk.CpPushToTalk
import com.counterpath.sdk.pb.PushToTalk as PbPushToTalk
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import java.util.concurrent.TimeUnit

/**
 * Holds all mutable PTT state here: pttSession, userEngagementForm, soundManager and the hard
 * button receiver. Property initializers and the two init blocks run in textual order, so the
 * session subject exists before the subscriptions that read it, and the callback object exists
 * before it is handed to the service. destroy() disposes the subscriptions and removes the
 * telephony, SIP-call and broadcast listeners.
 */
class PttConversations(
    private val application: Application,
    private val getString: (id: Int) -> String,
    private val pushToTalk: PushToTalk,
    private val sipStackManagerObservable: Observable<SipStackManager>,
    private val pttService: PttService,
    private val settings: Settings,
    private val toaster: Toaster,
    private val phoneController: PhoneController,
    private val accounts: IAccounts,
    private val pttCallLog: PttCallLog,
    private val systemServices: SystemServices,
    private val pttChannels: PttChannels,
    private val pttMute: PttMute,
    private val pttAudioDevice: PttAudioDevice,
    private val permissionChecker: PermissionChecker,
    private val backgroundOrForegroundObservable: BackgroundOrForegroundObservable,
    private val xmppBuddies: XmppBuddies,
    private val xmppBuddyNameFormatter: XmppBuddyNameFormatter,
    private val notificationPtt: NotificationPtt
    ) {

    companion object {
        private const val TAG = "PttConversations"

        /**
         * Fallback for the session-view timeout, in seconds, used when the PttSessionTimeout
         * setting is below 1. For example, a setting of 0 gives 15 s and a setting of 30 gives 30
         * s.
         */
        private const val CLOSE_TIMEOUT = 15L // seconds
    }

    // region - Data Model

    /**
     * Enum with different forms of user engagement - for example hard button
     * or screen tap.
     */
    enum class UserEngagementForm {
        /**
         * No input currently holds talk. handleTapRelease and handlePttScreenStopped reset to this
         * value, and the outgoing state handler treats it as "button released".
         */
        None,
        SoftTap,
        HardButton
    }

    /**
     * Current PTT situation. None means no dialog and no session; Some carries what the user is
     * engaged with, either a channel or a one-to-one peer. Only Ongoing holds an SDK object.
     * Tentative is a dialog the user opened, or one an ended session fell back to, so that tapping
     * again can start a new outgoing session of the same kind.
     */
    sealed class PttSession {
        /**
         * sessionKind is fixed for the instance, so switching to another target always creates a
         * new instance.
         */
        sealed class Some(val sessionKind: SessionKind) : PttSession() {

            /**
             * Dialog shown without an SDK session. handleTapHold turns it into an outgoing Ongoing
             * session, and the view timeout resets it to None if nothing changes.
             */
            class Tentative(sessionKind: SessionKind) : Some(sessionKind)

            /**
             * Live SDK session. The state change handlers mutate state, connectedCalls and
             * totalCalls in place and then write the same instance back. That write re-emits it,
             * so observers of sessionObservable see the new values.
             */
            class Ongoing(
                sessionKind: SessionKind,
                val direction: Direction,
                val sdk: CpPushToTalk,
                var state: State,
                var connectedCalls: Int,
                var totalCalls: Int
                ) : Some(sessionKind) {

                /**
                 * Mirrors SDK session states by their integer codes. The outgoing handler expects
                 * Active to follow Initiated (floor granted) or Talking (spurt ended).
                 */
                enum class State(private val sdkValue: Int) {
                    Idle(0),
                    Initiated(1),
                    Active(2),
                    Talking(3),
                    Ending(4);

                    companion object {
                        /**
                         * Maps an SDK code to a State by sdkValue; for example, 3 gives Talking.
                         * An unknown code such as 9 is reported through CrashInDebug and treated
                         * as Idle.
                         */
                        fun fromSdk(sdkValue: Int): State =
                                State.values().firstOrNull { it.sdkValue == sdkValue }
                                        ?: Idle.also { CrashInDebug.with(TAG, "Unknown value: $sdkValue") }
                    }
                }

                /**
                 * Who started the session: Outgoing for the local user, Incoming with the caller's
                 * identity.
                 */
                sealed class Direction {

                    object Outgoing : Direction() {
                        /**
                         * Prints "Outgoing" instead of the object's default class-and-hash text in
                         * logs.
                         */
                        override fun toString() = this::class.java.simpleName
                    }

                    data class Incoming(
                        val identity: PttIdentity
                    ) : Direction()
                }

                /**
                 * Set only by flagSessionForEnding and never cleared, so a flagged Ongoing
                 * instance stays flagged until it is replaced.
                 */
                private var aborted = false

                /**
                 * Read by both state change handlers. When it is set, reaching Idle leads to None
                 * instead of a fallback to Tentative, and an outgoing session reaching Active
                 * calls end() instead of starting a spurt.
                 */
                val shouldEnd: Boolean
                    get() = aborted

                fun flagSessionForEnding() {
                    aborted = true
                }

                /**
                 * Appends state, direction and SDK handle to the Some text, e.g. "Ptt session
                 * Channel(channelId=x), Talking, Outgoing, h:12".
                 */
                override fun toString() = "${super.toString()}, $state, $direction, h:${sdk.handle()}"
            }

            /**
             * What the session targets. Both kinds are data classes, so two kinds are equal when
             * their channel ids or identities are equal; handleIncomingCall relies on this to
             * match a tentative session.
             */
            sealed class SessionKind {

                data class Channel(
                    val channelId: String
                ) : SessionKind()

                data class OneToOne(
                    val identity: PttIdentity
                ) : SessionKind()
            }

            override fun toString() = "Ptt session $sessionKind"
        }

        /**
         * No session and no dialog; this is the initial value of the session subject.
         */
        object None : PttSession()

        /** Whether there is a session at all: Idle without one, Active with one (see PttExtensions.kt). */
        enum class State { Idle, Active }

        /**
         * Gives "None" for the None object; Some overrides this with its session kind.
         */
        override fun toString() = this::class.java.simpleName

        /**
         * True only for an Ongoing, Outgoing session in state Talking. The speaker-mute
         * subscription uses it to keep the speaker unmuted while the local user talks.
         */
        fun isLocalUserTalking(): Boolean
            = (this is Some.Ongoing) &&
                (direction == Some.Ongoing.Direction.Outgoing) && (state == Some.Ongoing.State.Talking)

        /**
         * Remote party of the session. For one-to-one it is the configured peer, in both Tentative
         * and Ongoing. For a channel it is the caller only on an incoming Ongoing session and null
         * otherwise, since an outgoing channel session has no single peer.
         */
        val remoteIdentity: PttIdentity? get() {
            return when (this) {
                PttSession.None -> null
                is PttSession.Some -> {
                    when(val sessionKind = sessionKind) {
                        is PttSession.Some.SessionKind.Channel -> {
                            when(this) {
                                is PttSession.Some.Ongoing -> {
                                    when(direction) {
                                        PttSession.Some.Ongoing.Direction.Outgoing -> null
                                        is PttSession.Some.Ongoing.Direction.Incoming -> direction.identity
                                    }
                                }
                                else -> null
                            }
                        }
                        is PttSession.Some.SessionKind.OneToOne -> sessionKind.identity
                    }
                }
            }
        }
    }

    // endregion

    // region - Listeners, observers.

    interface IShowDialogObserver {
        fun onShowDialog()
    }

    /**
     * Read-only view for the overlay UI. It is notified only from requestToShowPopup, when the app
     * is in background and call heads can be drawn.
     */
    val showDialogObservable: IObservable<IShowDialogObserver> get() = showDialogObservers

    private val showDialogObservers = SyncObservableDelegate<IShowDialogObserver>()

    interface ICloseDialogObserver {
        fun onCloseDialog()
    }

    /**
     * Notified when the PTT view must close: on the view timeout, from terminateSession, after a
     * successfully placed two-way call, or when the PTT service handle is lost.
     */
    val closeDialogObservable: IObservable<ICloseDialogObserver> get() = closeDialogObservers


    private val closeDialogObservers = SyncObservableDelegate<ICloseDialogObserver>()

    // endregion

    // region - Call log saving

    private val saveCallLog: PublishSubject<PttCallLogEntity> = PublishSubject.create()

    // endregion

    // region - Tone handling

    private var soundManager: SoundManager? = null

    /**
     * Plays the StartPttTone setting when an outgoing session reaches Active from Initiated, that
     * is, when the talk floor is ready.
     */
    private fun playReadyTone() {
        if (pttMute.isMuted())
            return

        val pttToneSetting = settings.getStr(ESetting.StartPttTone)

        Log.d(TAG, "ptt tone playReadyTone pttToneSetting: $pttToneSetting , output: ${phoneController.phoneAudioOutput}")

        // The setting holds a raw resource name. getIdentifier returns 0 when no raw resource has
        // that name, and playTone treats 0 as "no tone".
        val resId = application.resources.getIdentifier(pttToneSetting, "raw", application.packageName)

        playTone(resId)
    }

    /**
     * Played when an outgoing spurt ends (Talking to Active) and when an incoming session enters
     * Ending.
     */
    private fun playEndPttTone() {
        if (pttMute.isMuted())
            return

        val pttToneSetting = settings.getStr(ESetting.EndPttTone)

        Log.d(TAG, "ptt tone playEndPttTone pttToneSetting: $pttToneSetting , output: ${phoneController.phoneAudioOutput}")

        val resId = application.resources.getIdentifier(pttToneSetting, "raw", application.packageName)

        playTone(resId)
    }

    /**
     * Used when an incoming call is accepted; it reads the same StartPttTone setting as the ready
     * tone.
     */
    private fun playIncomingPttTone() {
        if (pttMute.isMuted())
            return

        val pttToneSetting = settings.getStr(ESetting.StartPttTone)

        Log.d(TAG, "ptt tone playIncomingPttTone pttToneSetting: $pttToneSetting , output: ${phoneController.phoneAudioOutput}")

        val resId = application.resources.getIdentifier(pttToneSetting, "raw", application.packageName)

        playTone(resId)
    }

    /**
     * Played on SDK session errors and when a new outgoing SDK session comes back with handle 0.
     */
    private fun playErrorTone() {
        if (pttMute.isMuted())
            return

        val pttToneSetting = settings.getStr(ESetting.ErrorPttTone)

        Log.d(TAG, "ptt tone ErrorPttTone pttToneSetting: $pttToneSetting , output: ${phoneController.phoneAudioOutput}")

        val resId = application.resources.getIdentifier(pttToneSetting, "raw", application.packageName)

        playTone(resId)
    }

    /**
     * Shared gate for all tones: mute, a missing resource (id 0) and the PlayPttTone switch each
     * stop playback before anything is built.
     */
    private fun playTone(resourceId: Int) {
        if (pttMute.isMuted()) {
            Log.d(TAG, "ptt tone is muted")
            return
        }

        if (resourceId == 0) {
            Log.d(TAG, "ptt tone is none")
            return
        }

        if (!settings.getBool(ESetting.PlayPttTone)) {
            Log.d(TAG, "ptt tone is off")
            return
        }

        val resource = "android.resource://" + application.packageName + "/" + resourceId
        soundManager?.playSound(pttAudioDevice.resolvedAudioDevice, AudioManager.STREAM_MUSIC, resource, false)
    }

    // endregion

    // region - Broadcast receiver, hard button

    private var hardButtonBroadcastReceiver: HardButtonBroadcastReceiver? = null

    /**
     * Receives a hardware PTT button broadcast. registerUnregisterHardButtonReceiver registers and
     * unregisters it as the PTT service handle appears and disappears.
     */
    private inner class HardButtonBroadcastReceiver : BroadcastReceiver() {

        val intentFilter = IntentFilter("com.honeywell.intent.action.AUDIO_PTT_STATE_CHANGE")

        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) {
                Log.w(TAG, "Intent is null.")
                return
            }

            // The audioPTTState extra is 1 for pressed and 0 for released. A missing extra yields
            // -17, which is reported and then handled as a release.
            val hardButtonState = intent.getIntExtra("audioPTTState", -17)

            Log.d(TAG, "Hard button state: $hardButtonState")

            val pressed = when(hardButtonState) {
                0 -> false
                1 -> true
                else -> {
                    CrashInDebug.with(TAG, "Unexpected value: $hardButtonState")
                    false
                }
            }

            if (pressed) {
                handleHardButtonHold()
            } else {
                handleHardButtonRelease()
            }
        }
    }

    // endregion

    // region - Properties

    private val pttSessionSubject: Subject<PttSession> = BehaviorSubject.createDefault<PttSession>(PttSession.None).toSerialized()

    /**
     * Every read takes the subject's latest value; a BehaviorSubject always has one, starting with
     * None. Every write emits to all subscribers, even when the same instance is written again.
     * The subject is serialized because writes come from different threads, such as the
     * computation scheduler for timeouts and the telephony looper thread.
     */
    private var pttSession: PttSession
        get() = pttSessionSubject.blockingFirst()
        set(value) {
            pttSessionSubject.onNext(value)
        }

    /**
     * Replays the current session to each new subscriber, then emits every later write.
     */
    val sessionObservable: Observable<PttSession> get() = pttSessionSubject

    /**
     * Which input currently holds talk. handleTapHold sets it; handleTapRelease and
     * handlePttScreenStopped clear it. The outgoing state handler reads it to start or end a spurt
     * once the SDK reaches Active or Talking.
     */
    private var userEngagementForm = UserEngagementForm.None

    // endregion

    // region - Phone state listener

    private val callsApiListener = object : CallsApiAdapter() {
        // Any new SIP call, first or not, ends the PTT session and closes its dialog.
        override fun onNewCall(newCall: CallInfo, first: Boolean) {
            Log.d(TAG, "New sip call with id: ${newCall.callId}, any active PTT session will be ended.")
            terminateSession()
        }
    }

    /**
     * Assigned inside init on a dedicated looper thread, because the listener delivers its
     * callbacks on the looper of the thread that creates it.
     */
    private lateinit var phoneStateListener: PhoneStateListener

    // endregion

    // region - Dispose

    private val compositeDisposable = CompositeDisposable()



    // endregion

    // region - Session view timeout handling

    private val sessionViewTimeoutDisposable = BriaGraph.rxSettingsOwner.behaviorObservable.switchMap {
        // Read on each emission of the settings observable. switchMap drops the previous debounce
        // chain, so a changed timeout applies from the next quiet period.
        val duration = if (settings.getInt(ESetting.PttSessionTimeout) < 1) {
            Log.d(TAG, "Timeout to close dialog is set to default ${CLOSE_TIMEOUT}s")
            CLOSE_TIMEOUT
        } else {
            Log.d(TAG, "Timeout to close dialog is set to: ${settings.getInt(ESetting.PttSessionTimeout)}")
            settings.getInt(ESetting.PttSessionTimeout).toLong()
        }

        // debounce emits a session only after it has stayed unchanged for duration seconds. Any
        // write restarts the wait, including re-emitting the same Ongoing after a state change.
        // Only None or Tentative passes the filter, so an idle dialog closes after, for example,
        // 15 s, while an Ongoing session never times out here.
        pttSessionSubject.debounce(duration, TimeUnit.SECONDS, Schedulers.computation()).filter {
            // Session is not active if it is none or when some but not ongoing.
            // Close those session views (dialog or notification) that hung around
            // for too long (as defined by require delay).
            when(it) {
                PttSession.None -> true
                is PttSession.Some.Tentative -> true
                is PttSession.Some.Ongoing -> false
            }
        }
    }.subscribe({
                    // Runs on the computation scheduler. It resets the session to None and closes
                    // both the dialog and the notification.
                    Log.d(TAG, "${settings.getInt(ESetting.PttSessionTimeout)}s timeout, closing dialog.")
                    pttSession = PttSession.None
                    closeDialogObservers.notifyObservers { it.onCloseDialog() }
                    notificationPtt.dismissNotification()
                }, { CrashInDebug.with(TAG, it) })

    // endregion

    private val microphoneMuteDisposable = pttSessionSubject.map(MicrophoneMuteMapper).distinctUntilChanged().subscribe({
          // Called only when the value that MicrophoneMuteMapper derives from the session changes,
          // because of distinctUntilChanged.
          phoneController.setMicrophoneMute(it, false)
      }, { CrashInDebug.with(TAG, it) })

    /**
     * Runs on every session write, so each state change of a Tentative or Ongoing session rechecks
     * the output device. setAudioOutputDevice switches only when the resolved device differs from
     * the current one.
     */
    private val audioOutputDisposable = pttSessionSubject .subscribe({
            if (it is PttSession.Some.Ongoing || it is PttSession.Some.Tentative) {
                setAudioOutputDevice()
            }
        }, { CrashInDebug.with(TAG, it) })

    /**
     * System audio output changes are debounced by 150 ms, so a burst of route changes triggers
     * one recheck, and only while a session exists.
     */
    private val audioOutputChangeDisposable = SoundManager.getAudioOutputChangeObservable()
            .debounce(150, TimeUnit.MILLISECONDS, Schedulers.computation())
            .subscribe({
                Log.d(TAG, "Detected change in audio output: ${phoneController.phoneAudioOutput}")
                if (pttSession is PttSession.Some.Ongoing || pttSession is PttSession.Some.Tentative) {
                    Log.d(TAG, "Detected change in audio output, see if we need to set different output.")
                    setAudioOutputDevice()
                }
            }, { CrashInDebug.with(TAG, it) })

    /**
     * A new user choice of PTT audio device, debounced by 100 ms, is applied at once while a
     * session exists. Otherwise it takes effect on the next session emission.
     */
    private val userAudioOutputChoiceDisposable = pttAudioDevice.deviceSelectedByUserChanged
            .debounce(100, TimeUnit.MILLISECONDS, Schedulers.computation())
            .subscribe({
                if (pttSession is PttSession.Some.Ongoing || pttSession is PttSession.Some.Tentative) {
                    Log.d(TAG, "Detected change in user audio output choice, set to new.")
                    setAudioOutputDevice()
                }
            }, { CrashInDebug.with(TAG, it) })


    /**
     * Runs after the property initializers above. It keeps soundManager pointing at the sound
     * manager of the latest SIP stack manager.
     */
    init {
        sipStackManagerObservable.subscribe({
                                                soundManager = it.soundManager
                                            }, { CrashInDebug.with(TAG, it) }).addTo(compositeDisposable)
    }

    /**
     * Releases what was set up: it disposes each subscription held in a field and clears
     * compositeDisposable, which disposes its members but stays usable. It then removes the SIP
     * and telephony listeners and unregisters the hard button receiver if one is registered. It
     * does not end a live SDK session.
     */
    fun destroy() {
        sessionViewTimeoutDisposable.dispose()
        microphoneMuteDisposable.dispose()
        audioOutputDisposable.dispose()
        audioOutputChangeDisposable.dispose()
        userAudioOutputChoiceDisposable.dispose()
        compositeDisposable.clear()

        phoneController.callsApi.removeListener(callsApiListener)
        systemServices.telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)

        hardButtonBroadcastReceiver?.let {
            application.unregisterReceiver(it)
        }
        hardButtonBroadcastReceiver = null
    }

    /**
     * Entry point for new incoming PTT calls.
     *
     * @param data Incoming call data.
     * @param sdk Ptt session object.
     *
     * The behavior is as follows:
     *  - If there is normal twoway call ongoing, reject PTT call.
     *  - If PTT session is already ongoing, reject PTT call.
     *  - Accept PTT call, save it to call log and show popup.
     */
    private fun handleIncomingCall(
            sdk: CpPushToTalk,
            data: PbPushToTalk.PushToTalkEvents.PttIncomingCallEvent
    ) {
        // Converts the SDK caller identity into a PttIdentity, with xmppBuddies and
        // xmppBuddyNameFormatter passed in for the conversion.
        val identity = PttIdentity.fromSdkIdentity(
                data.callerIdentity,
                xmppBuddies,
                xmppBuddyNameFormatter)

        // A non-empty channelId marks a channel call; anything else is one-to-one with the caller.
        // For example, channelId "ops" gives Channel("ops"), while null or "" gives
        // OneToOne(identity).
        val sessionKind = if (data.channelId.isNullOrEmpty()) {
            PttSession.Some.SessionKind.OneToOne(identity)
        } else {
            PttSession.Some.SessionKind.Channel(data.channelId)
        }

        Log.d(TAG, "Incoming ${data.channelId}, $identity.")

        // Busy with a two-way SIP call: the call is rejected and logged as missed. The later
        // rejections for disabled channels or disabled one-to-one are not logged.
        if (twoWaySipCallIsInProgress) {
            Log.d(TAG, "There are sip calls, so reject ptt call")
            saveCallLog.onNext(mapToEntity(data))
            sdk.reject()
            return
        }

        // Native phone calls (ringing or off-hook) are handled the same way as SIP calls.
        if (nativeCallIsInProgress) {
            Log.d(TAG, "There is native call, so reject ptt call")
            saveCallLog.onNext(mapToEntity(data))
            sdk.reject()
            return
        }

        // Feature checks. Channel calls need channels enabled and the channel provisioned and not
        // disabled; one-to-one calls need one-to-one enabled.
        when(sessionKind) {
            is PttSession.Some.SessionKind.Channel -> {

                if (!pushToTalk.areChannelsEnabled) {
                    Log.d(TAG, "Channels are not enabled so rejecting.")
                    sdk.reject()
                    return
                }

                if (!pttChannels.isProvisioned(data.channelId)) {
                    Log.d(TAG, "Channel ${data.channelId} not among provisioned ones so rejecting.")
                    sdk.reject()
                    return
                }

                if (pttChannels.isDisabled(data.channelId)) {
                    Log.d(TAG, "Channel ${data.channelId} is disabled so rejecting.")
                    sdk.reject()
                    return
                }
            }
            is PttSession.Some.SessionKind.OneToOne -> {

                if (!pushToTalk.isOneToOneEnabled()) {
                    Log.d(TAG, "One to one is not enabled so rejecting.")
                    sdk.reject()
                    return
                }
            }
        }

        // If all is good, accept the call, save to call log and show popup.

        fun acceptCall() {

            // The session is published before sdk.accept(), so state change events for this sdk
            // find a matching Ongoing session in handlePttSessionStateChanged instead of being
            // dropped.
            pttSession = PttSession.Some.Ongoing(
                    sessionKind = sessionKind,
                    direction = PttSession.Some.Ongoing.Direction.Incoming(identity),
                    sdk = sdk,
                    state = PttSession.Some.Ongoing.State.fromSdk(data.currentState),
                    connectedCalls = 0,
                    totalCalls = 0)

            Log.d(TAG, "Accepting call.")
            sdk.accept()

            // Logged as INCOMING. Channel entries use the caller's display name, or the username
            // when the display name is empty.
            mapToEntity(pttSession)?.let { saveCallLog.onNext(it) }

            playIncomingPttTone()

            requestToShowPopup()

        }

        // Only one session exists at a time. None accepts the call. A Tentative session accepts
        // only a call of the same kind (same channel id or equal identity). An Ongoing session
        // rejects the call and logs it as missed.
        when(pttSession) {
            PttSession.None -> {
                Log.d(TAG, "Incoming ${data.channelId}, $identity.")
                acceptCall()
            }

            is PttSession.Some.Tentative -> {
                val currentSessionKind = (pttSession as PttSession.Some.Tentative).sessionKind
                if (currentSessionKind == sessionKind) {
                    Log.d(TAG, "Same session kind, ok to accept.")
                    acceptCall()
                } else {
                    Log.d(TAG, "Different session kind, so rejecting. Incoming: ${data.channelId}, $identity, current: $currentSessionKind")
                    saveCallLog.onNext(mapToEntity(data))
                    sdk.reject()
                }
            }

            is PttSession.Some.Ongoing -> {
                Log.d(TAG, "Incoming call during ongoing session. Rejecting. Incoming: ${data.channelId} , caller: $identity, current: ${(pttSession as PttSession.Some.Ongoing).sessionKind}")
                saveCallLog.onNext(mapToEntity(data))
                sdk.reject()
            }
        }
    }

    /**
     * Routes an SDK state change to the handler for the session's direction. This happens only
     * when a session is Ongoing and the event's sdk object is the one it holds; events for ended
     * or replaced sessions are logged and ignored.
     */
    private fun handlePttSessionStateChanged(
            sdk: CpPushToTalk,
            data: PbPushToTalk.PushToTalkEvents.PttSessionStateChangedEvent
    ) {
        when(pttSession) {
            // No session but we got an event.
            is PttSession.None,

            // Tentative session but event still arrived.
            is PttSession.Some.Tentative -> {
                Log.d(TAG, "Not in session. Got ${sdk.handle()}")
            }

            // Session ongoing, see if it is outgoing or incoming
            // and in what direction to take things.
            is PttSession.Some.Ongoing -> {

                // Sanity check to see if events belongs to the
                // current session.
                if ((pttSession as PttSession.Some.Ongoing).sdk != sdk) {
                    Log.d(TAG, "Different SDK object. Not the current session. Current ${(pttSession as PttSession.Some.Ongoing).sdk.handle()}, got ${sdk.handle()}")
                    return
                }

                when((pttSession as PttSession.Some.Ongoing).direction) {
                    PttSession.Some.Ongoing.Direction.Outgoing -> handleOutgoingSessionStateChange(pttSession as PttSession.Some.Ongoing, data)
                    is PttSession.Some.Ongoing.Direction.Incoming -> handleIncomingSessionStateChange(pttSession as PttSession.Some.Ongoing, data)
                }
            }
        }
    }


    /**
     * Handles state changes of a local outgoing session. It copies the new state and counters into
     * the session, decides the follow-up from the new state, and then writes back the same
     * instance (re-emitted to observers), a Tentative of the same kind, or None.
     */
    private fun handleOutgoingSessionStateChange(
        localSession: PttSession.Some.Ongoing,
        event: PbPushToTalk.PushToTalkEvents.PttSessionStateChangedEvent
    ) {
        // The previous state decides which tone plays when the session reaches Active.
        val prevState = PttSession.Some.Ongoing.State.fromSdk(event.previousState)

        localSession.apply {
            state = PttSession.Some.Ongoing.State.fromSdk(event.currentState)
            connectedCalls = event.connectedCalls
            totalCalls = event.totalCalls
        }

        var newSession: PttSession = localSession

        when(localSession.state) {
            // The SDK session is over. It becomes None if terminateSession flagged it, otherwise
            // Tentative, so the dialog stays and the next tap starts a fresh session.
            PttSession.Some.Ongoing.State.Idle -> {
                if (localSession.shouldEnd) {
                    Log.d(TAG, "Session ${localSession.sdk.handle()} was marked for ending.")
                    newSession = PttSession.None
                } else {
                    newSession = PttSession.Some.Tentative(localSession.sessionKind)
                }
            }
            // Active after Initiated means the floor was granted, so the ready tone plays. Active
            // after Talking means the spurt ended, so the end tone plays. Any other predecessor is
            // reported.
            PttSession.Some.Ongoing.State.Active -> {
                when(prevState) {
                    PttSession.Some.Ongoing.State.Initiated -> playReadyTone()
                    PttSession.Some.Ongoing.State.Talking -> playEndPttTone()
                    PttSession.Some.Ongoing.State.Idle,
                    PttSession.Some.Ongoing.State.Active,
                    PttSession.Some.Ongoing.State.Ending -> {
                        CrashInDebug.with(TAG, "Unexpected transition to Active from $prevState.")
                    }
                }

                // A flagged session is ended here. This is how terminateSession finishes a talking
                // session: endTalkSpurt, then Active, then end() here, then Idle, then None.
                if (localSession.shouldEnd) {
                    Log.d(TAG, "Ending session as it was marked for end.")
                    localSession.sdk.end()
                } else if (userEngagementForm == UserEngagementForm.None) {
                    // Button not held, nothing to do.
                } else {
                    // Since session is not flagged as to be closed, and user still holds
                    // talking button, we can start talking.
                    Log.d(TAG, "Still holding, starting spurt.")
                    // The button is still held after the floor was granted. For press and hold the
                    // path is Idle, Initiated, Active here, startTalkSpurt, then Talking. A call
                    // log entry is saved for each spurt started here.
                    mapToEntity(pttSession)?.let { saveCallLog.onNext(it) }
                    localSession.sdk.startTalkSpurt()
                }
            }
            // If the button was released while the spurt was being granted, the spurt is ended at
            // once.
            PttSession.Some.Ongoing.State.Talking -> {
                if (userEngagementForm != UserEngagementForm.None) {
                    Log.d(TAG, "Transitioned to Talking, button still held, we are fine.")
                } else {
                    Log.d(TAG, "Button not held, ending spurt.")
                    localSession.sdk.endTalkSpurt()
                }
            }
            PttSession.Some.Ongoing.State.Initiated,
            PttSession.Some.Ongoing.State.Ending -> {
                Log.d(TAG, "Transitioned to ${localSession.state}.")
            }
        }

        // Written even when the instance is unchanged, so observers see the mutated state.
        pttSession = newSession
    }


    /**
     * Handles state changes of an incoming session after copying the new state and counters.
     * Ending plays the end tone and Idle resets the session; the other states need no action,
     * since taps on incoming sessions are not supported.
     */
    private fun handleIncomingSessionStateChange(
        session: PttSession.Some.Ongoing,
        event: PbPushToTalk.PushToTalkEvents.PttSessionStateChangedEvent
    ) {
        val prevState = PttSession.Some.Ongoing.State.fromSdk(event.previousState)

        session.apply {
            state = PttSession.Some.Ongoing.State.fromSdk(event.currentState)
            connectedCalls = event.connectedCalls
            totalCalls = event.totalCalls
        }

        var newSession: PttSession = session

        when(session.state) {
            PttSession.Some.Ongoing.State.Idle -> {
                when(prevState) {
                    // The normal close is Ending then Idle. The session becomes None if
                    // terminateSession flagged it, otherwise a Tentative of the same kind, so a
                    // tap can start an outgoing session to the same channel or caller.
                    PttSession.Some.Ongoing.State.Ending -> {
                        if (session.shouldEnd) {
                            Log.d(TAG, "Session: ${session.sdk.handle()} was marked for ending.")
                            newSession = PttSession.None
                        } else {
                            newSession = PttSession.Some.Tentative(session.sessionKind)
                        }
                    }
                    else -> {
                        // Any other path to Idle is reported but still falls back to Tentative.
                        CrashInDebug.with(TAG, "Unexpected previous state: $prevState")
                        newSession = PttSession.Some.Tentative(session.sessionKind)
                    }
                }
            }
            PttSession.Some.Ongoing.State.Initiated,
            PttSession.Some.Ongoing.State.Active,
            PttSession.Some.Ongoing.State.Talking -> {
                // NO-OP
            }
            PttSession.Some.Ongoing.State.Ending -> {
                playEndPttTone()
            }
        }

        pttSession = newSession
    }

    // endregion

    // region - Handle session error.

    private fun handleSessionError(
        sdk: CpPushToTalk,
        event: PbPushToTalk.PushToTalkEvents.PttSessionErrorEvent) {

        // The error code is shown by its PbPushToTalk field name when decodeSessionError finds
        // one.
        Log.w(TAG, "Session: ${sdk.handle()} error: ${decodeSessionError(event.errorCode)}")

        // The error tone plays for any error, even when no session matches; the session itself is
        // left unchanged.
        playErrorTone()

        when(pttSession) {
            PttSession.None,
            is PttSession.Some.Tentative -> {
                CrashInDebug.with(TAG, "Unexpected, in state $pttSession.")
            }

            is PttSession.Some.Ongoing -> {
                Log.e(TAG, "Session error: ${sdk.handle()} ${event.errorCode}")
            }
        }
    }

    /**
     * Looks up a code by reflection. It scans PbPushToTalk's declared fields whose name starts
     * with PttSessionError_, reads each as a static int, and returns "<field name> (<code>)" for
     * the first equal value. It returns null when none matches.
     */
    private fun decodeSessionError(value: Int): String? {
        PbPushToTalk::class.java.declaredFields.forEach { field ->
            if (field.name.startsWith("PttSessionError_") && field.getInt(null) == value ) {
                return "${field.name} ($value)"
            }
        }

        return null
    }

    // endregion

    // region - Public API

    /**
     * Opens dialog for the channel with the given name.
     */
    fun openDialogForChannelId(channelId: String) {

        // The given id is compared with each channel's name.
        val channel = pttChannels.allChannels.firstOrNull { it.name == channelId }

        if (channel == null) {
            toaster.toastLongWhenInForeground(getString(R.string.tPttUnknownChannel))
            Log.d(TAG, "Unknown channel: $channelId")
            return
        }

        if(channel.disabled) {
            toaster.toastLongWhenInForeground(getString(R.string.tPttChannelIsDisabled))
            Log.d(TAG, "Channel is disabledUnknown channel: $channelId")
            return
        }

        openDialogForChannel(channel)
    }

    /**
     * Shows the PTT view for a channel after these checks, in order: channels enabled, channel not
     * disabled, network supports PTT, no native call, no SIP call. Each failure toasts and
     * returns. A None or Tentative session becomes a Tentative for this channel. An Ongoing
     * session for a different target is ended (unless already Idle or Ending) and replaced; an
     * Ongoing session on the same channel is kept.
     */
    fun openDialogForChannel(channel: PttChannel) {

        Log.d(TAG, "Got request to open dialog for channel: $channel. Current session: $pttSession")

        if (!pushToTalk.areChannelsEnabled) {
            Log.w(TAG, "Channels are not enabled. Aborting.")
            toaster.toastLongWhenInForeground(getString(R.string.tPttChannelsAreNotEnabled))
            return
        }

        if (channel.disabled) {
            Log.d(TAG, "Tapped on disabled channel.")
            toaster.toastLongWhenInForeground(getString(R.string.tPttChannelIsDisabled))
            return
        }

        // A No result carries the message id that explains why the network is unsuitable.
        pushToTalk.networkConnectionTypeSupportsPtt.also {
            if (it is PushToTalk.NetworkConnectionSupportsPtt.No) {
                Log.w(TAG, "No connection. Aborting.")
                toaster.toastLongWhenInForeground(getString(it.messageId))
                return
            }
        }

        if (nativeCallIsInProgress) {
            Log.w(TAG, "Native call in progress. Aborting.")
            toaster.toastLongWhenInForeground(getString(R.string.tPttATwoWayCallIsInProgress))
            return
        }

        if (twoWaySipCallIsInProgress) {
            Log.w(TAG, "Two way SIP call in progress. Aborting.")
            toaster.toastLongWhenInForeground(getString(R.string.tPttATwoWayCallIsInProgress))
            return
        }

        when(pttSession) {
            PttSession.None,
            is PttSession.Some.Tentative  -> {
                pttSession = PttSession.Some.Tentative(
                        sessionKind = PttSession.Some.SessionKind.Channel(channel.name))

                requestToShowPopup()
            }

            is PttSession.Some.Ongoing -> {
                // channelName is null when the ongoing session is one-to-one, so such a session
                // always counts as different.
                val channelName = ((pttSession as PttSession.Some.Ongoing).sessionKind
                        as? PttSession.Some.SessionKind.Channel)?.channelId
                Log.d(TAG, "openDialogForChannel PttSession.Some.Ongoing channelName = $channelName")

                if (channelName != channel.name) {
                    Log.d(TAG, "openDialogForChannel local.state = " + pttSession + ".state")

                    // Idle and Ending are skipped because the SDK session is already down or
                    // closing. Events from the ended sdk are ignored afterwards, since the session
                    // is no longer Ongoing.
                    if ((pttSession as PttSession.Some.Ongoing).state.let { it != PttSession.Some.Ongoing.State.Idle && it != PttSession.Some.Ongoing.State.Ending }) {
                        Log.d(TAG, "End current session and open new channel")
                        (pttSession as PttSession.Some.Ongoing).sdk.end()
                    }

                    pttSession = PttSession.Some.Tentative(sessionKind = PttSession.Some.SessionKind.Channel(channel.name))
                }
                requestToShowPopup()
            }
        }

    }

    /**
     * Shows the PTT view for a one-to-one peer. It runs the same network and call checks as for
     * channels and requires one-to-one to be enabled. An Ongoing session whose remoteIdentity
     * differs from the peer is ended (unless already Idle or Ending) and replaced by a Tentative;
     * an equal one keeps running.
     */
    fun openDialogForOneToOne(identity: PttIdentity) {
        Log.d(TAG, "Got request to open dialog for: $identity. Current session: $pttSession")

        pushToTalk.networkConnectionTypeSupportsPtt.also {
            if (it is PushToTalk.NetworkConnectionSupportsPtt.No) {
                Log.w(TAG, "No connection. Aborting.")
                toaster.toastLongWhenInForeground(getString(it.messageId))
                return
            }
        }

        if (!pushToTalk.isOneToOneEnabled()) {
            Log.w(TAG, "One to one is not enabled. Aborting.")
            toaster.toastLongWhenInForeground(getString(R.string.tPttOneToOneIsNotEnabled))
            return
        }

        if (nativeCallIsInProgress) {
            Log.w(TAG, "Native call in progress. Aborting.")
            toaster.toastLongWhenInForeground(getString(R.string.tPttATwoWayCallIsInProgress))
            return
        }

        if (twoWaySipCallIsInProgress) {
            Log.w(TAG, "Two way SIP call in progress. Aborting.")
            toaster.toastLongWhenInForeground(getString(R.string.tPttATwoWayCallIsInProgress))
            return
        }

        var identity = identity

        if (!identity.username.contains('@')) {
            when(identity.type) {
                PttIdentity.Type.Sip -> {
                    val sipDomain = accounts.accounts.firstOrNull{ it.type == EAccountType.Sip }
                            ?.getStr(EAccountSetting.Domain).let {
                                ImpsUtils.removePortFromDomain("${identity.username}@$it")
                            }

                    identity = PttIdentity(
                        type = identity.type,
                        username = sipDomain,
                        displayName = identity.displayName
                    )

                    Log.w(TAG, "No @ in SIP URI. Fixed to ${identity.username}")
                }
                else -> {
                    CrashInDebug.with(TAG, "No @ in JID. $identity.username")
                }
            }
        }

        when(pttSession) {
            is PttSession.None,
            is PttSession.Some.Tentative -> {
                val sessionKind = PttSession.Some.SessionKind.OneToOne(identity)

                pttSession = PttSession.Some.Tentative(sessionKind)

                requestToShowPopup()
            }

            is PttSession.Some.Ongoing -> {

                (pttSession as PttSession.Some.Ongoing).let {

                    // An ongoing channel session has remoteIdentity null or its caller, so a
                    // one-to-one request replaces it unless the peer equals that caller.
                    if (it.remoteIdentity != identity) {
                        Log.d(TAG, "openDialogForOneToOne PttSession.Some.Ongoing local.state = ${pttSession}.state")

                        if (it.state != PttSession.Some.Ongoing.State.Idle && it.state != PttSession.Some.Ongoing.State.Ending) {
                            Log.d(TAG, "End current session and open new one to one")
                            it.sdk.end()
                        }

                        val sessionKind = PttSession.Some.SessionKind.OneToOne(identity)

                        pttSession = PttSession.Some.Tentative(sessionKind)
                    }

                }

                requestToShowPopup()
            }
        }
    }

    /**
     * Ends whatever session exists, and always closes the dialog and the notification first.
     * Ongoing sessions are flagged so that the state handlers turn their final Idle into None
     * rather than Tentative. The SDK call made depends on how far the session got.
     */
    fun terminateSession() {
        Log.d(TAG, "Terminate ptt session and close ptt pop up.")

        closeDialogObservers.notifyObservers { it.onCloseDialog() }
        notificationPtt.dismissNotification()

        when(pttSession) {
            PttSession.None -> {
                Log.d(TAG, "No session.")
            }

            is PttSession.Some.Tentative -> {
                pttSession = PttSession.None
            }
            is PttSession.Some.Ongoing -> {
                val session = (pttSession as PttSession.Some.Ongoing)

                session.flagSessionForEnding()

                when(session.direction) {
                    PttSession.Some.Ongoing.Direction.Outgoing -> {
                        when(session.state) {
                            // Idle or Ending: the SDK session is already down or closing, so only
                            // the flag set above is needed.
                            PttSession.Some.Ongoing.State.Idle,
                            PttSession.Some.Ongoing.State.Ending -> {
                                Log.d(TAG, "State is ${session.state}, nothing to do.")
                            }
                            PttSession.Some.Ongoing.State.Initiated -> {
                                Log.d(TAG, "State is ${session.state}, calling sdk end.")
                                session.sdk.end()
                            }
                            PttSession.Some.Ongoing.State.Active -> {
                                Log.d(TAG, "State is active. Ending.")
                                session.sdk.end()
                            }
                            // Only the spurt is ended here. On reaching Active, the flag makes
                            // handleOutgoingSessionStateChange call end().
                            PttSession.Some.Ongoing.State.Talking -> {
                                Log.d(TAG, "Talking, must endTalkSpurt()")
                                session.sdk.endTalkSpurt()
                            }
                        }
                    }
                    is PttSession.Some.Ongoing.Direction.Incoming -> {
                        // Incoming sessions are ended in any state. The Ending-then-Idle path then
                        // yields None because of the flag.
                        Log.d(TAG, "Closing dialog on incoming session.")
                        session.sdk.end()
                    }
                }
            }
        }
    }

    /**
     * Starts or continues talking for a screen tap or the hardware button. The form is recorded
     * before any SDK call, because the state handlers read it later to start or end the spurt. A
     * hardware hold takes precedence: a screen tap during it is ignored, and a hardware press
     * replaces a screen tap.
     */
    fun handleTapHold(userEngagementForm: UserEngagementForm) {

        if (userEngagementForm == UserEngagementForm.None) {
            CrashInDebug.with(TAG, "Should not pass None here.")
            return
        }

        if (this.userEngagementForm == UserEngagementForm.HardButton && userEngagementForm == UserEngagementForm.SoftTap) {
            Log.w(TAG, "User has tapped on screen while holding hard button. Ignoring.")
            return
        }

        if (this.userEngagementForm == UserEngagementForm.SoftTap && userEngagementForm == UserEngagementForm.HardButton) {
            Log.w(TAG, "Replacing soft tap with hard tap.")
        }

        this.userEngagementForm = userEngagementForm

        Log.d(TAG, "Tap holding, state : $pttSession")

        // Every accepted press clears the PTT mute, which the tone functions and the speaker-mute
        // subscription read.
        pttMute.unmute()

        when(pttSession) {
            PttSession.None -> {
                CrashInDebug.with(TAG, "Unexpected tap in None.")
            }

            is PttSession.Some.Tentative -> {
                Log.d(TAG, "In tentative session. Creating outgoing session.")

                val tentativeSessionKind = (pttSession as PttSession.Some.Tentative).sessionKind

                // - Ensure PTT SDK handle is available.

                if (pttService.pttServiceHandle == null) {
                    // Without a service handle no SDK session can be created.
                    CrashInDebug.with(TAG, "No PTT service.")
                    return
                }

                // The handle can exist before the service has started; in that case the user gets
                // a wait message instead of a session.
                if (!pttService.serviceStarted) {
                    Log.d(TAG, "PTT service not started yet.")
                    toaster.toastLongWhenInBackgroundOrForeground(getString(R.string.tPttPleaseWaitPttNotYetInitialized))
                    return
                }

                // - Create ptt session through
                // - Config ptt session
                // - Start the ptt session

                pttService.createPttSession().let { sdkSession ->

                    if (sdkSession.handle() == 0) {
                        // Handle 0 means the SDK could not create the session. Nothing is
                        // published and the tentative session stays.
                        Log.w(TAG, "Invalid handle returned - creation did not succeed.")
                        playErrorTone()
                        toaster.toastLongWhenInBackgroundOrForeground(getString(R.string.tPttPleaseWaitPttNotYetInitialized))
                        return
                    }

                    // NOTE
                    // Advance state immediately, before the session is configured and started.
                    //
                    // Outgoing works as follows:
                    //  - PTT session object is created,
                    //  - setChannel() or addRecipient() is called,
                    //  - start() is called which attempts to acquire the PTT session.

                    pttSession = PttSession.Some.Ongoing(
                            sessionKind = tentativeSessionKind,
                            direction = PttSession.Some.Ongoing.Direction.Outgoing,
                            sdk = sdkSession,
                            state = PttSession.Some.Ongoing.State.Idle,
                            connectedCalls = 0,
                            totalCalls = 0)

                    // Channel sessions are addressed with setChannel, and one-to-one sessions with
                    // a single addRecipient, before start(). The progress of start() arrives as
                    // state change events.
                    when(tentativeSessionKind) {
                        is PttSession.Some.SessionKind.Channel -> {
                            Log.d(TAG, "setChannel()")
                            sdkSession.setChannel(tentativeSessionKind.channelId)

                            Log.d(TAG, "start()")
                            sdkSession.start()
                        }
                        is PttSession.Some.SessionKind.OneToOne -> {
                            // The recipient is passed in the SDK's nano identity form.
                            tentativeSessionKind.identity.toSdkIdentity().also {
                                Log.d(TAG, "addRecipient(), ${it.nano.identityType} ${it.nano.userName} ${it.nano.displayName}")
                                sdkSession.addRecipient(it.nano)
                            }

                            Log.d(TAG, "start()")
                            sdkSession.start()
                        }
                    }

                }
            }

            is PttSession.Some.Ongoing -> {
                val session = (pttSession as PttSession.Some.Ongoing)

                when(session.direction) {
                    PttSession.Some.Ongoing.Direction.Outgoing -> {
                        when(session.state) {
                            // A new outgoing session sits in Idle until the SDK reports progress;
                            // a tap now is reported and ignored.
                            PttSession.Some.Ongoing.State.Idle -> {
                                CrashInDebug.with(TAG, "State is $pttSession. Should not allow tapping.")
                            }

                            // The floor request is in progress. handleOutgoingSessionStateChange
                            // starts the spurt on Active if the button is still held.
                            PttSession.Some.Ongoing.State.Initiated -> {
                                Log.w(TAG, "Tapped while initiating. Ignoring.")
                            }

                            // The floor is still held from an earlier spurt (Talking back to
                            // Active), so a new spurt starts without a new session.
                            PttSession.Some.Ongoing.State.Active -> {
                                Log.d(TAG, "Tap while active. Start spurt.")
                                session.sdk.startTalkSpurt()
                            }

                            PttSession.Some.Ongoing.State.Talking -> {
                                CrashInDebug.with(TAG, "Talking, lets just ignore this.")
                            }

                            PttSession.Some.Ongoing.State.Ending -> {
                                CrashInDebug.with(TAG, "Ending, button should be disabled.")
                            }
                        }
                    }

                    is PttSession.Some.Ongoing.Direction.Incoming -> {
                        // Incoming sessions only listen; a tap does nothing.
                        Log.w(TAG, "Tap on incoming - unsupported.")
                    }
                }
            }
        }
    }

    /**
     * Releases talk for the given input. A screen release during a hardware hold is ignored;
     * otherwise the form is cleared first. An outgoing session then ends its spurt when Talking,
     * or ends the whole SDK session when Idle, Initiated or Active, so releasing before the spurt
     * starts abandons the attempt.
     */
    fun handleTapRelease(userEngagementForm: UserEngagementForm) {
        if (userEngagementForm == UserEngagementForm.None) {
            CrashInDebug.with(TAG, "Should not pass None here.")
            return
        }

        if (this.userEngagementForm == UserEngagementForm.HardButton && userEngagementForm == UserEngagementForm.SoftTap) {
            Log.w(TAG, "User has untapped on screen while holding hard button. Ignoring.")
            return
        }

        this.userEngagementForm = UserEngagementForm.None

        Log.d(TAG, "Tap release, state : $pttSession")

        (pttSession as? PttSession.Some.Ongoing)?.let {
            when(it.direction) {
                is PttSession.Some.Ongoing.Direction.Incoming -> {
                    CrashInDebug.with(TAG, "Unexpected direction: $pttSession")
                }
                PttSession.Some.Ongoing.Direction.Outgoing -> {
                    when(it.state) {
                        // Ending the spurt keeps the session, which returns to Active.
                        PttSession.Some.Ongoing.State.Talking -> {
                            Log.d(TAG, "Talking. Ending spurt.")
                            it.sdk.endTalkSpurt()
                        }

                        PttSession.Some.Ongoing.State.Idle,
                        PttSession.Some.Ongoing.State.Initiated,
                        PttSession.Some.Ongoing.State.Active -> {
                            Log.d(TAG, "Ending session.")
                            it.sdk.end()
                        }
                        PttSession.Some.Ongoing.State.Ending -> {
                            Log.w(TAG, "Ending, no need to end.")
                        }
                    }
                }
            }
        }
    }

    // endregion

    // region - Incoming call show popup handling

    /**
     * Shows the PTT popup. In foreground the PTT activity is started. In background
     * a call head overlay is requested when call heads are allowed and the overlay
     * permission is present.
     *
     * Notification is fallback option when Call Heads are not possible.
     */
    private fun requestToShowPopup() {
        Log.d(TAG, "Requesting to show popup.")

        // In background with call heads disallowed or without overlay permission, this falls back
        // to a notification built from the current session.
        if (backgroundOrForegroundObservable.currentState == BackgroundOrForegroundState.Background) {
            Log.d(TAG, "In background.")
            // Check if Call heads are possible right now
            if (pushToTalk.pttCallHeadsAllowed && permissionChecker.specialPermissions
                .canDrawOverlays()
            ) {
                Log.d(TAG, "Call heads allowed and permission present, trying to show overlay.")
                showDialogObservers.notifyObservers { it.onShowDialog() }
                return
            } else { // showing Notification
                Log.d(TAG, "No permission or not allowed. Showing notification.")
                notificationPtt.showNotification(pttSession)
            }
        } else { // App is in foreground
            Log.d(TAG, "In foreground. Showing activity.")
            val intent = Intent(application, ModuleClassFinder
                .getInstance().pttActivityClass)
            intent.action = Intent.ACTION_VIEW
            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from the application
            // context. CLEAR_TOP brings an existing PTT activity in the task to the front,
            // clearing activities above it.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            intent.putExtra("AVOID_WIZARD", true)

            application.startActivity(intent)
        }
    }

    // endregion

    // region - Start two way call, close PTT dialog.

    fun startTwoWayCall(sipUri: String) {
        // Turns the PTT context into a regular call to sipUri. Channel contexts without a known
        // caller toast that there is no one to call; otherwise any live PTT session is ended
        // before dialing. The identity only supplies the display name; the address dialed is
        // always sipUri.
        Log.d(TAG, "Two way call requested. State: $pttSession")

        // On success only the dialog is closed. The PTT session is left to the end() already
        // issued and to callsApiListener, which terminates it when the new SIP call is reported.
        fun startCall(identity: PttIdentity) {

            if (!phoneController.call(
                            sipUri,
                            "acc_nickname",
                            identity.displayName,
                            CallData.ECallType.Generic
                    )) {

                val error = phoneController.lastError.description
                toaster.toastLongWhenInBackgroundOrForeground(error)

            } else {
                closeDialogObservers.notifyObservers { it.onCloseDialog() }
            }
        }

        when(pttSession) {
            PttSession.None -> {
                CrashInDebug.with(TAG, "Unexpected call.")
            }

            is PttSession.Some.Tentative -> {
                 val session = (pttSession as PttSession.Some.Tentative)

                when(session.sessionKind) {
                    is PttSession.Some.SessionKind.Channel -> {
                        // A tentative channel session has no person to call.
                        toaster.toastLongWhenInBackgroundOrForeground(getString(R.string.tPttThereIsNoOneToCall))
                    }
                    is PttSession.Some.SessionKind.OneToOne -> {
                        startCall(session.sessionKind.identity)
                    }
                }

            }

            is PttSession.Some.Ongoing -> {

                val session = (pttSession as PttSession.Some.Ongoing)

                when(session.sessionKind) {

                    // Channel, can be incoming or outgoing.

                    is PttSession.Some.SessionKind.Channel -> {
                        when(session.direction) {
                            PttSession.Some.Ongoing.Direction.Outgoing -> {
                                toaster.toastLongWhenInBackgroundOrForeground(getString(R.string.tPttThereIsNoOneToCall))
                            }

                            is PttSession.Some.Ongoing.Direction.Incoming -> {
                                // An incoming channel call is answered by calling its caller. Idle
                                // or Ending sessions need no end() first.
                                when(session.state) {
                                    PttSession.Some.Ongoing.State.Idle,
                                    PttSession.Some.Ongoing.State.Ending -> {
                                        startCall(session.direction.identity)
                                    }

                                    PttSession.Some.Ongoing.State.Initiated,
                                    PttSession.Some.Ongoing.State.Active,
                                    PttSession.Some.Ongoing.State.Talking -> {
                                        Log.d(TAG, "end")
                                        session.sdk.end()

                                        startCall(session.direction.identity)
                                    }
                                }
                            }
                        }
                    }

                    // One to one call, can be incoming or outgoing.

                    is PttSession.Some.SessionKind.OneToOne -> {
                        // One-to-one sessions call the configured peer regardless of direction.
                        when(session.state) {
                            PttSession.Some.Ongoing.State.Idle,
                            PttSession.Some.Ongoing.State.Ending -> {
                                startCall(session.sessionKind.identity)
                            }

                            PttSession.Some.Ongoing.State.Initiated,
                            PttSession.Some.Ongoing.State.Active -> {
                                Log.d(TAG, "end")
                                session.sdk.end()

                                startCall(session.sessionKind.identity)
                            }

                            // The local spurt is ended first, then the session, then the call is
                            // placed.
                            PttSession.Some.Ongoing.State.Talking -> {
                                Log.d(TAG, "end spurt")
                                session.sdk.endTalkSpurt()

                                Log.d(TAG, "end")
                                session.sdk.end()

                                startCall(session.sessionKind.identity)
                            }
                        }
                    }
                }
            }
        }
    }

        // endregion

    // region - Call log handling

    private fun mapToEntity(event: PbPushToTalk.PushToTalkEvents.PttIncomingCallEvent): PttCallLogEntity {

        // Builds the entry for a rejected incoming call, always typed MISSED. A non-empty channel
        // id gives a ONE_TO_MANY entry with the caller's display name; otherwise the entry is
        // ONE_TO_ONE with the caller's address in channelId.
        val channelIdLen = event.nano.channelId.length

        return if (channelIdLen > 0) {

            PttCallLogEntity(
                    username = settings.getStr(ESetting.ProvisioningUsername),
                    type = PttSessionType.ONE_TO_MANY,
                    date_dialed = PttCallType.MISSED,
                    channelId = event.channelId,
                    buddyName = event.nano.callerIdentity.displayName
            )
        } else {
            val id = event.callerIdentity

            // Identity type 0 is SIP and anything else is XMPP. For example, type 0 and user name
            // bob@host give channelId "sip:bob@host".
            val prefix = if (id.identityType == 0) "sip:" else "xmpp:" // Sip or Jid.

            PttCallLogEntity(
                    username = settings.getStr(ESetting.ProvisioningUsername),
                    type = PttSessionType.ONE_TO_ONE,
                    date_dialed = PttCallType.MISSED,
                    channelId = prefix + event.nano.callerIdentity.userName,
                    buddyName = event.nano.callerIdentity.displayName
            )
        }
    }

    /**
     * Builds the entry for a live session, or returns null for None and Tentative, which have no
     * call to record. Direction picks OUTGOING or INCOMING. Channel entries carry the channel id,
     * and one-to-one entries a "sip:" or "xmpp:" prefixed username; for example, a SIP peer
     * alice@host becomes "sip:alice@host".
     */
    private fun mapToEntity(session: PttSession): PttCallLogEntity? {
        return when(session) {
            PttSession.None -> {
                Log.d(TAG, "Mapping none to call log.")
                null
            }

            is PttSession.Some.Tentative -> {
                Log.d(TAG, "Tentative session, no need to create call history item.")
                null
            }

            is PttSession.Some.Ongoing -> {
                return when(session.sessionKind) {

                    is PttSession.Some.SessionKind.Channel -> {
                        when(session.direction) {

                            // Outgoing channel entries have no single peer, so buddyName is empty.
                            PttSession.Some.Ongoing.Direction.Outgoing -> {
                                PttCallLogEntity(
                                        username = settings.getStr(ESetting.ProvisioningUsername),
                                        type = getCallLogSessionType(session.sessionKind),
                                        date_dialed = PttCallType.OUTGOING,
                                        channelId = session.sessionKind.channelId,
                                        buddyName = "")
                            }

                            is PttSession.Some.Ongoing.Direction.Incoming -> {

                                PttCallLogEntity(
                                        username = settings.getStr(ESetting.ProvisioningUsername),
                                        type = getCallLogSessionType(session.sessionKind),
                                        date_dialed = PttCallType.INCOMING,
                                        channelId = session.sessionKind.channelId,
                                        buddyName =
                                            session.direction.identity.displayName.let {
                                                // Incoming channel entries name the caller by
                                                // display name, or by username when the display name
                                                // is empty.
                                                if (it.isNotEmpty()) {
                                                    session.direction.identity.displayName
                                                } else {
                                                    session.direction.identity.username
                                                }
                                            })
                            }
                        }
                    }

                    is PttSession.Some.SessionKind.OneToOne -> {

                        when(session.direction) {

                            PttSession.Some.Ongoing.Direction.Outgoing -> {
                                PttCallLogEntity(
                                        username = settings.getStr(ESetting.ProvisioningUsername),
                                        type = getCallLogSessionType(session.sessionKind),
                                        date_dialed = PttCallType.OUTGOING,
                                        channelId = (if (session.sessionKind.identity.type == PttIdentity.Type.Sip)
                                            "sip:" else "xmpp:") + session.sessionKind.identity.username,
                                        buddyName = session.sessionKind.identity.displayName)
                            }

                            is PttSession.Some.Ongoing.Direction.Incoming -> {

                                PttCallLogEntity(
                                        username = settings.getStr(ESetting.ProvisioningUsername),
                                        type = getCallLogSessionType(session.sessionKind),
                                        date_dialed = PttCallType.INCOMING,
                                        channelId = (if (session.sessionKind.identity.type == PttIdentity.Type.Sip)
                                            "sip:" else "xmpp:") + session.sessionKind.identity.username,
                                        buddyName = session.sessionKind.identity.displayName)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Channel sessions are ONE_TO_MANY and one-to-one sessions are ONE_TO_ONE.
     */
    private fun getCallLogSessionType(sessionKind: PttSession.Some.SessionKind): PttSessionType {
        return when(sessionKind) {
            is PttSession.Some.SessionKind.Channel -> PttSessionType.ONE_TO_MANY
            is PttSession.Some.SessionKind.OneToOne -> PttSessionType.ONE_TO_ONE
        }
    }

    // endregion

    // region - Hard button handling

    private fun handleHardButtonHold() {
        // Handles a hardware press. It is refused during native or SIP calls. With no session it
        // opens the default channel and starts talking at once; with any other session it talks in
        // that session.
        Log.d(TAG, "Hard button pressed. $pttSession")

        if (nativeCallIsInProgress) {
            Log.w(TAG, "Native call in progress. Aborting.")
            toaster.toastLongWhenInForeground(getString(R.string.tPttATwoWayCallIsInProgress))
            return
        }

        if (twoWaySipCallIsInProgress) {
            Log.w(TAG, "Two way SIP call in progress. Aborting.")
            toaster.toastLongWhenInForeground(getString(R.string.tPttATwoWayCallIsInProgress))
            return
        }

        when(pttSession) {
            is PttSession.None -> {

                if (!pushToTalk.areChannelsEnabled) {
                    Log.w(TAG, "Channels are not available. Ignoring hard button.")
                    return
                }

                // With no session the hardware button targets the default channel, which must
                // exist and be enabled.
                val defaultChannel = pttChannels.defaultChannel

                if (defaultChannel == null) {
                    Log.w(TAG, "No default channel. Ignoring hard button.")
                    return
                }

                if (defaultChannel.disabled) {
                    Log.w(TAG, "Default channel is disabled. Ignoring hard button.")
                    toaster.toastLongWhenInForeground(getString(R.string.tPttChannelIsDisabled))
                    return
                }

                // Creates the Tentative session that handleTapHold then turns into an outgoing
                // one. If openDialogForChannel returns early, the session stays None and
                // handleTapHold only reports it.
                openDialogForChannel(defaultChannel)

                handleTapHold(UserEngagementForm.HardButton)
            }

            else -> {
                handleTapHold(UserEngagementForm.HardButton)
            }
        }
    }

    private fun handleHardButtonRelease() {
        // A release with no session is ignored; otherwise it goes through handleTapRelease as a
        // hardware release.
        Log.d(TAG, "Hard button released. $pttSession")
        when(pttSession) {
            PttSession.None -> {
                // No session, nothing to release.
            }
            else -> {
                handleTapRelease(UserEngagementForm.HardButton)
            }
        }
    }

    // endregion

    // region - Audio stream mute handling

    private fun ensureAudioStreamIsMutedWhenAppropriate(): Disposable =
        Observables.combineLatest(pttSessionSubject, pttMute.isMutedObservable())
                .map { (session, isMuted) -> isMuted && !session.isLocalUserTalking() }
                .distinctUntilChanged()
                .subscribe({

                // The speaker is muted only while PTT is muted and the local user is not talking.
                // Muted and not talking gives true, muted and talking gives false, and unmuted
                // always gives false. combineLatest re-evaluates when either input changes, and
                // distinctUntilChanged limits calls to real changes.
                Log.d(TAG, when(it) {
                    true -> "setSpeakerMute(true)"
                    false -> "setSpeakerMute(false)"
                })
                           // Skipped while soundManager is still null.
                           soundManager?.setSpeakerMute(it) },
                           { CrashInDebug.with(TAG, it) })

    // endregion

    // region - Track supported network type

        private fun trackSupportedNetworkType(): Disposable =
        pushToTalk.networkConnectionTypeSupportsPttFlowable
            .debounce(200, TimeUnit.MILLISECONDS, Schedulers.computation())
            .subscribe({ type ->

                if (pttSession is PttSession.Some && type is PushToTalk.NetworkConnectionSupportsPtt.No) {
                    // The network type is debounced by 200 ms, so brief network changes are
                    // ignored. Once the network is unsuitable, any Tentative or Ongoing session is
                    // terminated and the reason is toasted.
                    Log.w(TAG, "Network lost or not of appropriate type. Aborting session.")
                    toaster.toastLongWhenInBackgroundOrForeground(getString(type.messageId))
                    terminateSession()
                }

            }, { CrashInDebug.with(TAG, it) })

    // endregion

    // region - Notification dismissed

    fun notificationDismissed() {
        // Dismissing the PTT notification ends the session it represented.
        Log.d(TAG, "Notification was dismissed. Terminating session.")
        terminateSession()
    }

    // endregion

    // region - Native call in progress check

    private val nativeCallIsInProgress: Boolean
        get() {
            // Any call state other than CALL_STATE_IDLE, that is ringing or off-hook, counts as a
            // native call.
            val callState=systemServices.telephonyManager.callState

            Log.d(TAG, "telephony.callState : $callState")

            return (callState != TelephonyManager.CALL_STATE_IDLE)
        }

    // endregion

    // region - Sip two way call in progress check

    private val twoWaySipCallIsInProgress: Boolean
        get() = phoneController.callCount > 0

    // endregion

    // region - Ptt screen stopped

    fun handlePttScreenStopped() {
        // Only a screen hold is cleared when the PTT screen stops, since it can no longer be
        // released there; a hardware hold continues. An outgoing spurt is ended but the session
        // stays, and the later Active state with no holder starts nothing.
        if (userEngagementForm == UserEngagementForm.SoftTap) {
            userEngagementForm = UserEngagementForm.None

            (pttSession as? PttSession.Some.Ongoing)?.let {
                if (it.direction is PttSession.Some.Ongoing.Direction.Outgoing
                        && it.state == PttSession.Some.Ongoing.State.Talking) {
                    Log.d(TAG, "Ending talk spurt.")
                    it.sdk.endTalkSpurt()
                }
            }
        }
    }

    // endregion

    // region - Audio output device

    private fun setAudioOutputDevice() {

        // Resolves the preferred device and switches only when it differs from the current output.
        // This way repeated triggers from the session and audio observers cause no redundant
        // switching.
        val audioDevice = pttAudioDevice.resolvedAudioDevice

        val currentAudioDevice = phoneController.phoneAudioOutput

        Log.d(TAG, "Resolved audio device is $audioDevice and current audio device is $currentAudioDevice.")

        if (audioDevice != currentAudioDevice) {
            Log.d(TAG, "Resolved audio device is $audioDevice and current audio device is $currentAudioDevice, so changing audio device.")
            phoneController.setPhoneAudioOutput(audioDevice)
        }
    }

    // endregion

    // region - Register, unregister hard button receiver.

    private fun registerUnregisterHardButtonReceiver() {
        // Keeps at most one receiver registered while the service handle is present. A non-null
        // handle registers one if none exists; a null handle unregisters it. The subscription
        // lives in compositeDisposable.
        pttService.serviceHandleFlowable.subscribe({
            if (it.asNullable() != null) {
                // Register only when we have valid handle for the lifecycle of PTT service.
                if (hardButtonBroadcastReceiver == null) {
                    hardButtonBroadcastReceiver = HardButtonBroadcastReceiver()

                    Log.d(TAG, "Registering hardbutton receiver.")

                    application.registerReceiver(
                            hardButtonBroadcastReceiver, hardButtonBroadcastReceiver!!.intentFilter)
                }
            } else {
                // Close receiver when handle is invalid, i.e. when PTT service no longer exists.
                hardButtonBroadcastReceiver?.let {
                    Log.d(TAG, "Unregistering hardbutton receiver.")
                    application.unregisterReceiver(it)
                }

                hardButtonBroadcastReceiver = null
            }
        }, { CrashInDebug.with(TAG, it) }).addTo(compositeDisposable)
    }

    // endregion

    // region - Terminate session when service does not exist.

    private fun terminateSessionWhenServiceDoesNotExist() {
        // Whenever the service handle becomes null, the session is terminated and the dialog is
        // closed, so the UI does not outlive the service.
        pttService.serviceHandleFlowable.subscribe({
            if (it.asNullable() == null) {
                terminateSession()
                closeDialogObservers.notifyObservers { it.onCloseDialog() }
            }
        }, { CrashInDebug.with(TAG, it) }).addTo(compositeDisposable)
    }

    // endregion

    // region - Callbacks from the PTT service

    private val mPushToTalkHandler: PttService.ISessionCallbacks = object : PttService.ISessionCallbacks {

        // Logs the full incoming event before handling it.
        override fun onPttIncomingCall(sdk: CpPushToTalk, data: PbPushToTalk.PushToTalkEvents.PttIncomingCallEvent) {
            Log.d(TAG, dumpToString(data))
            handleIncomingCall(sdk, data)
        }

        override fun onPttSessionStateChanged(sdk: CpPushToTalk, data: PbPushToTalk.PushToTalkEvents.PttSessionStateChangedEvent) {
            Log.d(TAG, "h: ${sdk.handle()},  current state ${PttSession.Some.Ongoing.State.fromSdk(data.currentState)}, previous state: ${PttSession.Some.Ongoing.State.fromSdk(data.previousState)}, " +
                    " connected calls: ${data.connectedCalls}, total calls: ${data.totalCalls}, channelId: ${data.channelId}")
            handlePttSessionStateChanged(sdk, data)
        }

        override fun onPttSessionError(sdk: CpPushToTalk, data: PbPushToTalk.PushToTalkEvents.PttSessionErrorEvent) {
            Log.d(TAG, "PttSessionErrorEvent")
            handleSessionError(sdk, data)
        }
    }

    // endregion

    init {

        // Registered first so that SDK events reach the handlers. This block runs after
        // mPushToTalkHandler is initialized above, which the order of declarations requires.
        pttService.setSessionCallbackListener(mPushToTalkHandler)

        registerUnregisterHardButtonReceiver()

        terminateSessionWhenServiceDoesNotExist()

        // The PhoneStateListener is created on a looper thread because it delivers
        // onCallStateChanged on the looper of its creating thread. Looper.loop() then keeps that
        // thread serving the callbacks.
        ThreadExecutors.scheduleOnThreadWithLooper {

            phoneStateListener = object : PhoneStateListener() {

                override fun onCallStateChanged(state: Int, incomingNumber: String?) {
                    // Ringing or off-hook ends the PTT session.
                    if (state != TelephonyManager.CALL_STATE_IDLE) {
                        Log.d(TAG, "Normal call came, we should terminate PTT call")
                        terminateSession()
                    }
                }
            }

            systemServices.telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
            Looper.loop()
        }

        phoneController.callsApi.addListener(callsApiListener)

        // Call log entries are written through pttCallLog.add, one Single per entry. flatMapSingle
        // subscribes to each Single as it arrives, so saves may overlap.
        saveCallLog.flatMapSingle { pttCallLog.add(it) }
                .subscribe({ Log.d(TAG, "Call log entry saved.") }, { CrashInDebug.with(TAG, it) })
                .addTo(compositeDisposable)

        ensureAudioStreamIsMutedWhenAppropriate().addTo(compositeDisposable)

        trackSupportedNetworkType().addTo(compositeDisposable)
    }
}
