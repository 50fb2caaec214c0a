package com.lanvino.common.controller.phone

import android.app.Application
import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator

import com.counterpath.sdk.pb.Conversation
import com.lanvino.common.R
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.phone.callsapi.CallsApiImpl
import com.lanvino.common.controller.phone.callsapi.ICallsApi
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.controller.video.VideoController
import com.lanvino.common.controller.video.VideoData
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.sdkwrapper.CallManager
import com.lanvino.common.sdkwrapper.SipStackManager
import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable
import com.lanvino.common.util.BriaError
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.Log
import com.lanvino.common.util.SyncObservableDelegate

import io.reactivex.disposables.Disposable

/**
 * Places and controls the app's calls through the SIP stack's [CallManager], and keeps the phone
 * state, the last error (for callers to show when a call cannot be placed), microphone mute and
 * where call audio goes.
 *
 * The stack arrives through [SipStackManagerInstanceObservable]; until it does, calls cannot be
 * placed. The graph also hands over the IM data, call heads, MWI and messaging modules, which this
 * controller does not need.
 */
open class PhoneController(
    private val application: () -> Application,
    private val videoController: () -> VideoController,
    @Suppress("UNUSED_PARAMETER") blockSendingOfVideoWhenScreenIsOff: () -> Any,
    private val settings: () -> Settings,
    private val accounts: () -> IAccounts,
    @Suppress("UNUSED_PARAMETER") imData: () -> Any,
    @Suppress("UNUSED_PARAMETER") callHeads: () -> Any,
    @Suppress("UNUSED_PARAMETER") mwi: () -> Any,
    private val callBlockingHelper: () -> CallBlockingHelper,
    @Suppress("UNUSED_PARAMETER") messagingAndPresence: () -> Any,
) {
    private val observers = SyncObservableDelegate<IPhoneCtrlObserver>()
    private var stack: SipStackManager? = null
    private val stackDisposable: Disposable
    private var toneGenerator: ToneGenerator? = null

    /** Observers of calls connecting and ending and of the microphone. */
    val observable: IObservable<IPhoneCtrlObserver> get() = observers

    /** The calls API the call screen works with. */
    val callsApi: ICallsApi = CallsApiImpl(this) { stack?.callManager }

    /** Why the last call could not be placed, for the caller to show. */
    @Volatile
    var lastError: BriaError = BriaError(application().getString(R.string.tPhoneCtrlUnknownError))
        private set

    /** The last number a call was placed to (what the dialer's redial offers). */
    @Volatile
    var lastCalled: String = ""
        private set

    @Volatile
    var phoneState: IPhoneCtrlEvents.EPhoneState = IPhoneCtrlEvents.EPhoneState.eIdle
        private set

    @Volatile
    var isMicrophoneMuted: Boolean = false
        private set

    @Volatile
    var phoneAudioOutput: EPhoneAudioOutput = EPhoneAudioOutput.eHandsetEarpiece
        private set

    /** The dialer is collecting a number to transfer the current call to. */
    @Volatile
    var isAboutToTransfer: Boolean = false
        private set

    private var savedDialerNumber: String? = null

    private val callObserver = object : CallManager.ICallManagerObserver {
        override fun onNewCall(call: CallData) {
            if (call.direction == CallData.DIRECTION_INCOMING && callBlockingHelper().isBlocked(call.remoteUser)) {
                Log.d(TAG, "Rejecting blocked caller ${call.remoteUser}")
                stack?.callManager?.reject(call.callId)
                return
            }
            updatePhoneState()
            (callsApi as CallsApiImpl).onNewCall(call)
        }

        override fun onCallStateChanged(call: CallData, previous: CallData.ECallState) {
            updatePhoneState()
            if (call.state == CallData.ECallState.CONNECTED && previous != CallData.ECallState.LOCAL_HOLD &&
                previous != CallData.ECallState.REMOTE_HOLD) {
                val count = callCount
                observers.notifyObservers { it.onCallConnected(count) }
            }
            (callsApi as CallsApiImpl).onCallUpdated(call)
        }

        override fun onCallEnded(call: CallData, statistics: Conversation.ConversationStatistics?) {
            val quality = CallQuality.fromSdkValue(statistics?.nano?.callQuality ?: Conversation.CallQuality_Unknown)
            GoodCallQualityProvenObservable.onCallEnded(call.callAnswerTimestamp, call.callDisconnectTimestamp, quality)
            val count = callCount
            if (count == 0) {
                CallQualityObservable.reset()
                if (isMicrophoneMuted) setMicrophoneMute(false)
            }
            updatePhoneState()
            val videoData = videoController().getVideoData(call.callId)
            observers.notifyObservers { it.onCallEndedForAnalytics(call, videoData, statistics) }
            observers.notifyObservers { it.onCallEnded(count) }
            (callsApi as CallsApiImpl).onCallEnded(call, count == 0)
        }
    }

    init {
        stackDisposable = SipStackManagerInstanceObservable.getObservable().subscribe({ newStack ->
            stack?.callManager?.detachObserver(callObserver)
            stack = newStack
            newStack.callManager.attachWeakObserver(callObserver)
        }, { error -> Log.e(TAG, "SIP stack stream failed", error) })
    }

    /** The calls not ended yet, oldest first (a copy). */
    val callListCopy: List<CallData>
        get() = stack?.callManager?.calls ?: emptyList()

    val callCount: Int
        get() = callListCopy.size

    /** The call in focus: the newest connected call that is not held, else the newest call. */
    val activeCall: CallData?
        get() {
            val calls = callListCopy
            return calls.lastOrNull { it.state == CallData.ECallState.CONNECTED } ?: calls.lastOrNull()
        }

    /** Two or more calls are going on and joined in a local conference. */
    val isConferenceCall: Boolean
        get() = callsApi.isConference

    fun getCall(callId: Int): CallData? = stack?.callManager?.getCall(callId)

    /** The call ringing in and not answered yet, if any. */
    fun getIncomingCall(): CallData? = callListCopy.firstOrNull { it.state == CallData.ECallState.INCOMING }

    /** Calls [number] from [account] (the primary account when null). False, with [lastError], when not placed. */
    fun call(number: String, account: Account?, displayName: String?): Boolean =
        place(number, account ?: accounts().primaryAccount, displayName, CallData.ECallType.Generic)

    /** Calls [number] from the account named [nickname] (the primary account when null or empty). */
    fun call(number: String, nickname: String?, displayName: String?, callType: CallData.ECallType): Boolean =
        place(number, accountByNickname(nickname), displayName, callType)

    fun callVideo(number: String, account: Account?, displayName: String?): Boolean =
        placeVideo(number, account ?: accounts().primaryAccount, displayName)

    fun callVideo(number: String, nickname: String?, displayName: String?): Boolean =
        placeVideo(number, accountByNickname(nickname), displayName)

    /**
     * Calls the voicemail number of [account]. Returns null when the call was placed, else the
     * text of the error.
     */
    fun callVoiceMail(account: Account?): String? {
        if (account == null) return fail(R.string.tPhoneCtrlNoAccount).description
        val number = account.getStr(EAccountSetting.VMNumber)
        if (number.isBlank()) return fail(R.string.tPhoneCtrlNoVoiceMail).description
        return if (place(number, account, "", CallData.ECallType.Generic)) null else lastError.description
    }

    /**
     * Transfers call [callId] to [number] at the domain of the account [nickname]. An attended
     * transfer goes through the calls API (it needs a second call); this one is blind.
     */
    fun transfer(callId: Int, number: String, nickname: String?, attended: Boolean): Boolean {
        isAboutToTransfer = false
        if (attended) return callsApi.attendedTransfer()
        val manager = stack?.callManager ?: return fail(R.string.tPhoneCtrlNoStack).let { false }
        val target = toSipAddress(number, accountByNickname(nickname))
            ?: return fail(R.string.tPhoneCtrlNoNumber).let { false }
        if (!manager.transfer(callId, target)) {
            fail(R.string.tPhoneCtrlTransferFailed)
            return false
        }
        return true
    }

    fun setAboutToTransfer(aboutToTransfer: Boolean) {
        isAboutToTransfer = aboutToTransfer
    }

    /** Holds the active call and resumes the held one (with exactly two calls). */
    fun swap(): Boolean = callsApi.swap()

    fun setSavedDialerNumber(number: String?) {
        savedDialerNumber = number
    }

    fun getSavedDialerNumber(): String? = savedDialerNumber

    /** Mutes or unmutes the microphone for every call. */
    fun setMicrophoneMute(muted: Boolean) {
        if (isMicrophoneMuted == muted) return
        isMicrophoneMuted = muted
        audioManager()?.isMicrophoneMute = muted
        observers.notifyObservers { it.onMicrophoneMuteChanged() }
    }

    /** Routes call audio to [output]. */
    fun setPhoneAudioOutput(output: EPhoneAudioOutput) {
        if (phoneAudioOutput == output) return
        phoneAudioOutput = output
        stack?.soundManager?.setAudioOutput(output)
        (callsApi as CallsApiImpl).onOutputChanged(output)
    }

    fun getOutputDevice(): EPhoneAudioOutput = phoneAudioOutput

    /** Sends DTMF [digits] on call [callId] (played as local tones, which the far end hears in band). */
    fun sendDtmf(callId: Int, digits: String): Boolean {
        if (getCall(callId)?.state != CallData.ECallState.CONNECTED) return false
        digits.forEach { digit -> toneFor(digit)?.let { playDtmf(it) } }
        return true
    }

    /** Plays the dial pad tone [toneType] (a ToneGenerator.TONE_DTMF_ constant). */
    fun playDtmf(toneType: Int) {
        val generator = toneGenerator ?: try {
            ToneGenerator(AudioManager.STREAM_DTMF, DTMF_VOLUME).also { toneGenerator = it }
        } catch (e: RuntimeException) {
            Log.w(TAG, "No tone generator: $e")
            return
        }
        generator.startTone(toneType, DTMF_DURATION_MS)
    }

    /** A new call can be placed: VoIP calls are allowed and the limit of calls is not reached. */
    fun isVoIPOutgoingCallAvailable(): Boolean =
        settings().getBool(ESetting.AllowVoipCalls) && callCount < settings().getInt(ESetting.MaxCallsAllowed)

    /** Stops the ringing of an incoming call (the call itself keeps ringing on the far side). */
    fun silenceRingtone() {
        stack?.soundManager?.stopSound()
    }

    internal fun isVideoAllowedFor(nickname: String): Boolean =
        videoController().isVideoEnabled(accountByNickname(nickname))

    internal fun videoDataOf(callId: Int): VideoData? = videoController().getVideoData(callId)

    /** Starts, changes or stops sending video on call [callId]; received video follows the state. */
    internal fun videoFor(callId: Int, state: VideoData.EVideoState, send: Boolean) {
        videoController().updateVideo(callId, state, send, state == VideoData.EVideoState.Active)
    }

    internal fun swapCamera(callId: Int): Boolean = videoController().swapCamera(callId)

    fun destroy() {
        stackDisposable.dispose()
        stack?.callManager?.detachObserver(callObserver)
        stack = null
        toneGenerator?.release()
        toneGenerator = null
    }

    private fun placeVideo(number: String, account: Account?, displayName: String?): Boolean {
        if (!videoController().isVideoEnabled(account)) {
            fail(R.string.tPhoneCtrlNoVideo)
            return false
        }
        return place(number, account, displayName, CallData.ECallType.Video)
    }

    internal fun place(number: String, account: Account?, displayName: String?, callType: CallData.ECallType): Boolean {
        val manager = stack
        if (manager == null) {
            fail(R.string.tPhoneCtrlNoStack)
            return false
        }
        if (callCount >= settings().getInt(ESetting.MaxCallsAllowed)) {
            fail(R.string.tPhoneCtrlMaxCalls)
            return false
        }
        val sipAccount = account?.let { manager.getSipAccount(it.nickname) }
        if (account == null || sipAccount == null) {
            fail(R.string.tPhoneCtrlNoAccount)
            return false
        }
        val address = toSipAddress(number, account)
        if (address == null) {
            fail(R.string.tPhoneCtrlNoNumber)
            return false
        }
        val call = manager.callManager.placeCall(sipAccount, address, displayName ?: "", callType)
        if (call == null) {
            fail(R.string.tPhoneCtrlCallFailed)
            return false
        }
        lastCalled = number
        return true
    }

    /** "bob" or "1234" become "sip:bob@domain" with the account's domain; SIP/tel URIs stay. */
    private fun toSipAddress(number: String, account: Account?): String? {
        val trimmed = number.trim()
        if (trimmed.isEmpty()) return null
        if (trimmed.startsWith("sip:") || trimmed.startsWith("sips:") || trimmed.startsWith("tel:")) return trimmed
        if (trimmed.contains('@')) return "sip:$trimmed"
        val domain = account?.getStr(EAccountSetting.Domain).orEmpty()
        return if (domain.isEmpty()) "sip:$trimmed" else "sip:$trimmed@$domain"
    }

    private fun accountByNickname(nickname: String?): Account? =
        if (nickname.isNullOrEmpty()) accounts().primaryAccount else accounts().getAccountByNickname(nickname)

    private fun fail(message: Int): BriaError {
        val error = BriaError(application().getString(message))
        lastError = error
        Log.w(TAG, "Call not placed: ${error.description}")
        return error
    }

    private fun updatePhoneState() {
        val calls = callListCopy
        val state = when {
            calls.isEmpty() -> IPhoneCtrlEvents.EPhoneState.eIdle
            calls.all { it.state == CallData.ECallState.INCOMING } -> IPhoneCtrlEvents.EPhoneState.eRinging
            else -> IPhoneCtrlEvents.EPhoneState.eInCall
        }
        if (state == phoneState) return
        phoneState = state
        PhoneStateRxObservable.update(state)
        observers.notifyObservers { it.onPhoneStateChanged(state) }
    }

    private fun audioManager(): AudioManager? =
        application().getSystemService(Context.AUDIO_SERVICE) as? AudioManager

    private fun toneFor(digit: Char): Int? = when (digit) {
        in '0'..'9' -> ToneGenerator.TONE_DTMF_0 + (digit - '0')
        '*' -> ToneGenerator.TONE_DTMF_S
        '#' -> ToneGenerator.TONE_DTMF_P
        else -> null
    }

    companion object {
        private const val TAG = "PhoneController"
        private const val DTMF_VOLUME = 80
        private const val DTMF_DURATION_MS = 150
    }
}
