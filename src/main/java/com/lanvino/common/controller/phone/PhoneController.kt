package com.lanvino.common.controller.phone

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.MediaRecorder
import android.media.ToneGenerator
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager

import com.counterpath.sdk.pb.Conversation
import com.lanvino.common.R
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.phone.callsapi.CallsApiImpl
import com.lanvino.common.controller.phone.callsapi.ICallsApi
import com.lanvino.common.controller.phone.utils.AudioOutputHelper
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.controller.video.VideoController
import com.lanvino.common.controller.video.VideoData
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.sdkwrapper.CallManager
import com.lanvino.common.sdkwrapper.SipStackManager
import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable
import com.lanvino.common.util.BriaError
import com.lanvino.common.util.DeviceFeatures
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.Log
import com.lanvino.common.util.SyncObservableDelegate
import com.lanvino.common.util.device.Device

import io.reactivex.disposables.Disposable
import java.io.File

/**
 * Places and controls the app's calls through the SIP stack's [CallManager], and keeps the phone
 * state, the last error (for callers to show when a call cannot be placed), microphone mute and
 * where call audio goes.
 *
 * The stack arrives through [SipStackManagerInstanceObservable]; until it does, calls cannot be
 * placed. Settings, accounts, video and call blocking are the graph's (read when used, so the
 * controller can be built before them). [device] says whether this handset needs its audio path
 * set by hand during calls. Besides plain calls it offers the other ways of reaching a number that
 * settings and accounts switch on: prefix calls, pulling a call from another device, grabbing one
 * back, pushing one to the mobile number and the meet-me conference.
 */
open class PhoneController(
    protected val application: Application,
    @Suppress("unused") private val deviceFeatures: DeviceFeatures,
    private val audioManager: AudioManager,
    private val device: Device,
) : IPhoneCtrlState {
    protected val settings: Settings get() = BriaGraph.settings
    protected val accounts: IAccounts get() = BriaGraph.accounts
    private val videoController: VideoController get() = BriaGraph.videoController
    private val callBlockingHelper: CallBlockingHelper get() = BriaGraph.callBlockerHelper

    private val observers = SyncObservableDelegate<IPhoneCtrlObserver>()
    private var stack: SipStackManager? = null
    private val stackDisposable: Disposable
    private var toneGenerator: ToneGenerator? = null
    private val dtmfHandler = Handler(Looper.getMainLooper())

    /** Observers of calls connecting and ending and of the microphone. */
    val observable: IObservable<IPhoneCtrlObserver> get() = observers

    /** The calls API the call screen works with. */
    val callsApi: ICallsApi = CallsApiImpl(this) { stack?.callManager }

    /** Why the last call could not be placed, for the caller to show. */
    @Volatile
    private var lastErrorValue: BriaError = BriaError(application.getString(R.string.tPhoneCtrlUnknownError))

    override fun getLastError(): BriaError = lastErrorValue

    /** The last number a call was placed to (what the dialer's redial offers). */
    @Volatile
    var lastCalled: String = ""
        private set

    @Volatile
    private var currentPhoneState: IPhoneCtrlEvents.EPhoneState = IPhoneCtrlEvents.EPhoneState.eIdle

    override fun getPhoneState(): IPhoneCtrlEvents.EPhoneState = currentPhoneState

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

    /** The call id of the last call placed. */
    @Volatile
    private var lastPlacedCallId: Int? = null

    private val callObserver = object : CallManager.ICallManagerObserver {
        override fun onNewCall(call: CallData) {
            if (call.direction == CallData.DIRECTION_INCOMING && callBlockingHelper.isBlocked(call.remoteUser)) {
                Log.d(TAG, "Rejecting blocked caller ${call.remoteUser}")
                blockedCallIds.add(call.callId)
                stack?.callManager?.reject(call.callId)
                return
            }
            updatePhoneState()
            (callsApi as CallsApiImpl).onNewCall(call)
            // The call screen comes to the front for each new call, placed or ringing.
            BriaGraph.callActivityStarter.start(application)
        }

        override fun onCallStateChanged(call: CallData, previous: CallData.ECallState) {
            updatePhoneState()
            if (call.state == CallData.ECallState.CONNECTED && previous != CallData.ECallState.LOCAL_HOLD &&
                previous != CallData.ECallState.REMOTE_HOLD) {
                val count = callCount
                observers.notifyObservers { it.onCallConnected(count) }
                pendingAccessCodes.remove(call.callId)?.let { sendDtmf(call.callId, it) }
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
            pendingAccessCodes.remove(call.callId)
            if (recordingCallId == call.callId) turnOffCallRecording()
            updatePhoneState()
            logCall(call)
            val videoData = videoController.getVideoData(call.callId)
            observers.notifyObservers { it.onCallEndedForAnalytics(call, videoData, statistics) }
            observers.notifyObservers { it.onCallEnded(count) }
            (callsApi as CallsApiImpl).onCallEnded(call, count == 0)
        }

        // The far end's video is received only where video is licensed and on for the call's account.
        override fun onRemoteVideoChanged(call: CallData, sending: Boolean) {
            if (!isVideoAllowedFor(call.accountNickname)) return
            val send = videoController.getVideoData(call.callId)?.sendLocalVideo ?: (call.callType == CallData.ECallType.Video)
            videoController.updateVideo(call.callId, VideoData.EVideoState.Active, send, sending)
            (callsApi as CallsApiImpl).onCallUpdated(call)
        }
    }

    /** Incoming calls rejected because their caller is blocked; they are logged as BLOCKED. */
    private val blockedCallIds: MutableSet<Int> = java.util.concurrent.ConcurrentHashMap.newKeySet()

    /** The recording file of each recorded call, for its call log entry. */
    private val recordFileNames = java.util.concurrent.ConcurrentHashMap<Int, String>()

    /**
     * Writes the ended call to the call log of the signed-in owner: placed, answered, blocked, or
     * missed (unread, which the missed-call notification and the History badge show) when it rang
     * here unanswered. Collaboration calls are logged by the collaboration code.
     */
    private fun logCall(call: CallData) {
        val blocked = blockedCallIds.remove(call.callId)
        if (call.isVccsCall) return
        val account = accountByNickname(call.accountNickname)
        val answered = call.callAnswerTimestamp > 0
        val type = when {
            call.direction == CallData.DIRECTION_OUTGOING -> CallType.OUTGOING
            blocked -> CallType.BLOCKED
            answered -> CallType.INCOMING
            else -> CallType.MISSED
        }
        val entry = CallLogEntity(number = call.remoteUser, callType = type, date = call.callStartTimestamp,
            durationSeconds = if (answered) ((call.callDisconnectTimestamp - call.callAnswerTimestamp) / 1000).toInt() else 0,
            provisioningUser = settings.owner, accountId = account?.id ?: 0,
            accountUsername = account?.getStr(EAccountSetting.UserName).orEmpty(),
            accountDomain = account?.getStr(EAccountSetting.Domain).orEmpty(),
            remoteDomain = call.remoteAddress.substringAfter('@', "").substringBefore(';').substringBefore('>'),
            remoteName = call.remoteDisplayName, recordFileName = recordFileNames.remove(call.callId).orEmpty(),
            unread = type == CallType.MISSED, videoCall = call.callType == CallData.ECallType.Video)
        BriaGraph.callLogRepo.put(entry).subscribe({ Log.d(TAG, "Logged call ${call.callId} as $type") },
            { Log.e(TAG, "Call ${call.callId} not logged", it) })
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

    override fun getCallCount(): Int = callListCopy.size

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

    /**
     * Calls [number] from [account] (the primary account when null), into a conference's bridge
     * when [isVccsCall]. False, with [lastError], when not placed.
     */
    @JvmOverloads
    fun call(number: String?, account: Account?, displayName: String?, isVccsCall: Boolean = false): Boolean =
        place(number.orEmpty(), account ?: accounts.primaryAccount, displayName, CallData.ECallType.Generic, isVccsCall)

    /** Calls [number] from the account named [nickname] (the primary account when null or empty). */
    fun call(number: String, nickname: String?, displayName: String?, callType: CallData.ECallType): Boolean =
        place(number, accountByNickname(nickname), displayName, callType)

    fun callVideo(number: String, account: Account?, displayName: String?): Boolean =
        placeVideo(number, account ?: accounts.primaryAccount, displayName)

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

    /**
     * Mutes or unmutes the microphone for every call. [notify] false keeps the observers (the
     * call screen's mute button) out of it, for mute that follows who talks in push to talk.
     */
    @JvmOverloads
    fun setMicrophoneMute(muted: Boolean, notify: Boolean = true) {
        if (isMicrophoneMuted == muted) return
        isMicrophoneMuted = muted
        audioManager.isMicrophoneMute = muted
        if (notify) observers.notifyObservers { it.onMicrophoneMuteChanged() }
    }

    /** Routes call audio to [output]. */
    fun setPhoneAudioOutput(output: EPhoneAudioOutput) {
        if (phoneAudioOutput == output) return
        phoneAudioOutput = output
        followProximity()
        stack?.soundManager?.setAudioOutput(output)
        (callsApi as CallsApiImpl).onOutputChanged(output)
    }

    fun getOutputDevice(): EPhoneAudioOutput = phoneAudioOutput

    /** Sends DTMF [digits] on call [callId] to the far end, playing each here as its key's tone. */
    fun sendDtmf(callId: Int, digits: String?): Boolean {
        if (digits.isNullOrEmpty()) return false
        if (stack?.callManager?.sendDtmf(callId, digits) != true) return false
        digits.forEachIndexed { index, digit ->
            toneFor(digit)?.let { tone -> dtmfHandler.postDelayed({ playDtmf(tone) }, index * 2L * DTMF_DURATION_MS) }
        }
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
        settings.getBool(ESetting.AllowVoipCalls) && callCount < settings.getInt(ESetting.MaxCallsAllowed)

    /** Prefix calls are offered: the brand allows them and the user turned them on. */
    fun isPrefixCallingEnabled(): Boolean =
        settings.getBool(ESetting.FeatureCustomPrefixCalling) && settings.getBool(ESetting.CustomPrefixCallingEnabled)

    /**
     * Calls [number] with the user's custom prefix dialled in front of it (from [account], the
     * primary account when null). False, with [getLastError], when prefix calls are off, no prefix
     * is set or the call is not placed.
     */
    open fun prefixCall(number: String, account: Account?, displayName: String?): Boolean =
        placePrefixed(number, account ?: accounts.primaryAccount, displayName)

    /** As [prefixCall], from the account named [nickname] (the primary account when empty). */
    open fun prefixCall(number: String, nickname: String?, displayName: String?): Boolean =
        placePrefixed(number, accountByNickname(nickname), displayName)

    private fun placePrefixed(number: String, account: Account?, displayName: String?): Boolean {
        val prefix = settings.getStr(ESetting.CustomPrefix).trim()
        if (!isPrefixCallingEnabled() || prefix.isEmpty()) {
            fail(R.string.tPhoneCtrlOptionOff)
            return false
        }
        val trimmed = number.trim()
        return place(if (trimmed.startsWith(prefix)) trimmed else prefix + trimmed, account, displayName, CallData.ECallType.Generic)
    }

    /** Call backs need the server's click-to-call service, which only the Genband controller has. */
    override fun isCallbackEnabled(): Boolean = false

    /**
     * Asks for a call back to [number]: the server rings this phone and then [number]. False,
     * with [getLastError], when call backs are not available.
     */
    open fun callBack(number: String?): Boolean {
        fail(R.string.tPhoneCtrlOptionOff)
        return false
    }

    /** The last call was handed to the mobile number ([pushToCell]) and can be grabbed back. */
    @Volatile
    private var pushedToCell = false

    fun isPushedToCell(): Boolean = pushedToCell

    /**
     * Hands the active call over to the mobile number of [account] (a blind transfer to
     * GenbandMobileDn), when the account allows pushing calls to the cell.
     */
    fun pushToCell(account: Account?): Boolean {
        val call = activeCall
        val mobileNumber = account?.getStr(EAccountSetting.GenbandMobileDn).orEmpty()
        if (account == null || call == null || !account.getBool(EAccountSetting.GenbandAccEnablePushToCell) || mobileNumber.isBlank()) {
            fail(R.string.tPhoneCtrlOptionOff)
            return false
        }
        if (!transfer(call.callId, mobileNumber, account.nickname, false)) return false
        pushedToCell = true
        return true
    }

    /**
     * Takes a call that was pushed to the mobile back to VoIP by calling the grab-call address.
     * Returns null when the grab call is placed, else the error text.
     */
    fun pushToVoIP(account: Account?): String? {
        val error = callGrabber(account, isVoIPOutgoingCallAvailable())
        if (error == null) pushedToCell = false
        return error
    }

    /**
     * Grabs a call going on at another device of the user by calling the grab-call address: the
     * account's (Genband) or the app's GrabCallSipUri. Returns null when the call is placed, else
     * the error text.
     */
    fun callGrabber(account: Account?, voipCallAvailable: Boolean): String? {
        if (account == null) return fail(R.string.tPhoneCtrlNoAccount).description
        if (!voipCallAvailable) return fail(R.string.tPhoneCtrlMaxCalls).description
        val genband = settings.getBool(ESetting.FeatureGenband)
        val enabled = if (genband) account.getBool(EAccountSetting.GenbandAccGrabCallEnabled) else settings.getBool(ESetting.GrabCallEnabled)
        val address = if (genband) account.getStr(EAccountSetting.GenbandAccGrabCallSipUri) else settings.getStr(ESetting.GrabCallSipUri)
        if (!enabled || address.isBlank()) return fail(R.string.tPhoneCtrlOptionOff).description
        return if (place(address, account, "", CallData.ECallType.Generic)) null else lastErrorValue.description
    }

    /** A call going on at another device can be pulled here: no call is here and one can be placed. */
    fun isPullCallEnabled(): Boolean = callCount == 0 && isVoIPOutgoingCallAvailable()

    /** Pulls the user's call from another device by calling the hand-off number of the account [nickname]. */
    fun pullCall(nickname: String?): Boolean {
        val account = accountByNickname(nickname)
        val handOff = account?.getStr(EAccountSetting.HandOffNumber).orEmpty()
        if (account == null || !account.getBool(EAccountSetting.PullCallEnabled) || handOff.isBlank()) {
            fail(R.string.tPhoneCtrlOptionOff)
            return false
        }
        return place(handOff, account, "", CallData.ECallType.Generic)
    }

    /** Calls of the meet-me bridge waiting to connect, with the access code to key in then. */
    private val pendingAccessCodes = java.util.concurrent.ConcurrentHashMap<Int, String>()

    /**
     * Joins the account's meet-me conference: calls the conference address and keys in the
     * access code once the call connects. Returns null when the call is placed, else the error text.
     */
    fun meetMeConference(account: Account?): String? {
        if (account == null) return fail(R.string.tPhoneCtrlNoAccount).description
        val address = account.getStr(EAccountSetting.GenbandAccMeetMeConferenceSipUri)
        if (!account.getBool(EAccountSetting.GenbandAccEnableMeetMeConference) || address.isBlank()) {
            return fail(R.string.tPhoneCtrlOptionOff).description
        }
        if (!place(address, account, "", CallData.ECallType.Generic)) return lastErrorValue.description
        val code = account.getStr(EAccountSetting.GenbandAccMeetMeAccessCode)
        if (code.isNotBlank()) lastPlacedCallId?.let { pendingAccessCodes[it] = code }
        return null
    }

    /**
     * Calls [name] (a number or address) in one of the Genband call modes: [CALL_MODE_VOIP] places
     * a VoIP call (a grab, a prefix call or a video call as asked); the other modes need the Genband
     * controller. [nickName] names the account, [displayName] the callee.
     */
    open fun call7Params(name: String?, nickName: String?, displayName: String?, offerVideo: Boolean,
                         forGrab: Boolean, prefixCall: Boolean, callMode: Int): Boolean {
        genbandSpecificCallCode = callMode
        if (callMode != CALL_MODE_VOIP) {
            fail(R.string.tPhoneCtrlOptionOff)
            return false
        }
        val account = accountByNickname(nickName)
        return when {
            forGrab -> callGrabber(account, isVoIPOutgoingCallAvailable()) == null
            name.isNullOrBlank() -> fail(R.string.tPhoneCtrlNoNumber).let { false }
            prefixCall -> placePrefixed(name, account, displayName)
            offerVideo -> placeVideo(name, account, displayName)
            else -> place(name, account, displayName, CallData.ECallType.Generic)
        }
    }

    /** The call mode of the last [call7Params] call: 100 and 101 mean the server sets the call up and rings back. */
    @Volatile
    @get:JvmName("genbandSpecificCallCodeValue") @set:JvmName("setGenbandSpecificCallCodeValue")
    protected var genbandSpecificCallCode: Int = CALL_MODE_VOIP

    fun getGenbandSpecificCallCode(): Int = genbandSpecificCallCode

    /**
     * Turns on the codec set that the brand's gateway imposes for every enabled SIP account the
     * stack has, in place of the account's own codec choice. Run when a SIP account is added or
     * enabled.
     */
    fun enableOverriddenATGCodecsForAllSipTransportAccounts() {
        val manager = stack ?: return
        accounts.getAccounts()
            .filter { it.type == EAccountType.Sip && it.isEnabled }
            .mapNotNull { manager.getSipAccount(it.nickname) }
            .forEach { it.setCodecsOverridden(true) }
    }

    /** Stops the ringing of an incoming call (the call itself keeps ringing on the far side). */
    fun silenceRingtone() {
        stack?.soundManager?.stopSound()
    }

    internal fun isVideoAllowedFor(nickname: String): Boolean =
        videoController.isVideoEnabled(accountByNickname(nickname))

    internal fun videoDataOf(callId: Int): VideoData? = videoController.getVideoData(callId)

    /** Starts, changes or stops sending video on call [callId]; received video follows the state. */
    // This side's video: the far side is told; what it sends comes from the far side (onRemoteVideoChanged).
    internal fun videoFor(callId: Int, state: VideoData.EVideoState, send: Boolean) {
        val receive = videoController.getVideoData(callId)?.receiveRemoteVideo == true
        videoController.updateVideo(callId, state, send, receive)
        stack?.callManager?.setVideo(callId, send && state != VideoData.EVideoState.Stopped)
    }

    internal fun swapCamera(callId: Int): Boolean = videoController.swapCamera(callId)

    // region Call screen: recording, park, audio outputs, dispositions

    private var recorder: MediaRecorder? = null
    @Volatile
    private var recordingCallId: Int? = null

    /** The folder call recordings are written to (inside the app's own storage). */
    val recordingsFolder: File
        get() = File(application.getExternalFilesDir(null) ?: application.filesDir, "recordings")

    /** Local call recording is part of this build when FeatureCallRecording is on. */
    fun callRecordingEnabled(): Boolean = settings.getBool(ESetting.FeatureCallRecording)

    /** A connected call is up, recording is on in this build and nothing is being recorded. */
    fun isTurnOnRecordingPossible(): Boolean =
        callRecordingEnabled() && recorder == null && activeCall?.state == CallData.ECallState.CONNECTED

    fun isTurnOffRecordingPossible(): Boolean = recorder != null

    /**
     * Records the active call, as this device hears it from its microphone path, to an AAC file in
     * [recordingsFolder]. False (with [lastError]) when recording is not possible or fails to start.
     */
    fun turnOnCallRecording(): Boolean {
        val call = activeCall
        if (!isTurnOnRecordingPossible() || call == null) {
            fail(R.string.tPhoneCtrlRecordingNotPossible)
            return false
        }
        val folder = recordingsFolder
        folder.mkdirs()
        val file = File(folder, "call_${call.callId}_${System.currentTimeMillis()}.m4a")
        @Suppress("DEPRECATION")
        val newRecorder = MediaRecorder()
        return try {
            newRecorder.setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
            newRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            newRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            newRecorder.setOutputFile(file.absolutePath)
            newRecorder.prepare()
            newRecorder.start()
            recorder = newRecorder
            recordingCallId = call.callId
            recordFileNames[call.callId] = file.name
            call.setCallRecorded(true)
            Log.i(TAG, "Recording call ${call.callId} to ${file.name}")
            (callsApi as CallsApiImpl).onRecordingChanged()
            true
        } catch (e: Exception) {
            Log.e(TAG, "Cannot record call ${call.callId}", e)
            newRecorder.release()
            file.delete()
            fail(R.string.tPhoneCtrlRecordingFailed)
            false
        }
    }

    /** Stops the recording, if one runs, and keeps its file when audio was captured. */
    fun turnOffCallRecording() {
        val current = recorder ?: return
        val callId = recordingCallId
        recorder = null
        recordingCallId = null
        try {
            current.stop()
        } catch (e: RuntimeException) {
            // stop() throws when nothing was captured yet; the empty file is of no use then.
            Log.w(TAG, "Recording stopped before any audio: $e")
            callId?.let { recordFileNames.remove(it) }?.let { File(recordingsFolder, it).delete() }
        } finally {
            current.release()
            (callsApi as CallsApiImpl).onRecordingChanged()
        }
    }

    /** Set while the dialer collects the number the active call is to be parked at. */
    @Volatile
    var isAboutToCallPark: Boolean = false

    /** Call park needs the park extension of the server (CallParkExtension). */
    fun isCallParkEnabled(): Boolean = settings.getStr(ESetting.CallParkExtension).isNotBlank()

    /** The stream the far end is heard on is muted on this device. */
    fun isSpeakerMuted(): Boolean = audioManager.isStreamMute(AudioManager.STREAM_VOICE_CALL)

    /** The outputs call audio can go to now (loudspeaker, earpiece, headset, Bluetooth). */
    fun getAvailableOutputDevices(): Array<EPhoneAudioOutput> =
        AudioOutputHelper.getAvailableDevices(application, this).map { it.device }.toTypedArray()

    /** The device has no network at all (so a failed call is due to lost data connection). */
    fun isNetworkConnectivityFailure(): Boolean {
        val connectivity = application.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        return try {
            connectivity.activeNetwork == null
        } catch (e: SecurityException) {
            Log.w(TAG, "Cannot read the network state: $e")
            false
        }
    }

    /** A call of the device's own phone (cellular) is ringing, up or held. */
    fun isNativeCallInProgress(): Boolean {
        val telephony = application.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager ?: return false
        return try {
            @Suppress("DEPRECATION")
            telephony.callState != TelephonyManager.CALL_STATE_IDLE
        } catch (e: SecurityException) {
            // Without READ_PHONE_STATE the state cannot be known; the VoIP call is then not held back.
            false
        }
    }

    /** The answer to the microphone permission request: without it the calls stay muted. */
    fun microphonePermissionResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        val index = permissions.indexOf(Manifest.permission.RECORD_AUDIO)
        if (index < 0 || index >= grantResults.size) return
        val granted = grantResults[index] == PackageManager.PERMISSION_GRANTED
        Log.i(TAG, "Microphone permission (request $requestCode) granted: $granted")
        if (!granted) setMicrophoneMute(true)
    }

    /** Sends the ringing call [callId] to the voicemail of its account (a blind transfer to VMNumber). */
    fun dispositionSendToVoicemail(callId: Int): Boolean =
        redirectIncoming(callId) { it.getStr(EAccountSetting.VMNumber) }.also { if (it) getCall(callId)?.isDispositionVM = true }

    /** Sends the ringing call [callId] on to the mobile number of its account (GenbandMobileDn). */
    fun dispositionPushToMobile(callId: Int): Boolean =
        redirectIncoming(callId) { account ->
            if (account.getBool(EAccountSetting.GenbandAccEnablePushToCell)) account.getStr(EAccountSetting.GenbandMobileDn) else ""
        }

    private fun redirectIncoming(callId: Int, target: (Account) -> String): Boolean {
        val call = getCall(callId)
        if (call == null || call.state != CallData.ECallState.INCOMING) {
            fail(R.string.tPhoneCtrlOptionOff)
            return false
        }
        val account = accountByNickname(call.accountNickname)
        val number = account?.let(target).orEmpty()
        if (account == null || number.isBlank()) {
            fail(R.string.tPhoneCtrlOptionOff)
            return false
        }
        return transfer(callId, number, account.nickname, false)
    }

    // endregion

    fun destroy() {
        turnOffCallRecording()
        dtmfHandler.removeCallbacksAndMessages(null)
        stackDisposable.dispose()
        stack?.callManager?.detachObserver(callObserver)
        stack = null
        toneGenerator?.release()
        toneGenerator = null
    }

    private fun placeVideo(number: String, account: Account?, displayName: String?): Boolean {
        if (!videoController.isVideoEnabled(account)) {
            fail(R.string.tPhoneCtrlNoVideo)
            return false
        }
        return place(number, account, displayName, CallData.ECallType.Video)
    }

    internal fun place(number: String, account: Account?, displayName: String?, callType: CallData.ECallType,
                       isVccsCall: Boolean = false): Boolean {
        val manager = stack
        if (manager == null) {
            fail(R.string.tPhoneCtrlNoStack)
            return false
        }
        if (callCount >= settings.getInt(ESetting.MaxCallsAllowed)) {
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
        val call = manager.callManager.placeCall(sipAccount, address, displayName ?: "", callType, isVccsCall)
        if (call == null) {
            fail(R.string.tPhoneCtrlCallFailed)
            return false
        }
        lastCalled = number
        lastPlacedCallId = call.callId
        // The calls in progress wait on hold while the new one goes on (add call).
        callListCopy.filter { it.callId != call.callId && it.state == CallData.ECallState.CONNECTED }
            .forEach { manager.callManager.hold(it.callId) }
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
        if (nickname.isNullOrEmpty()) accounts.primaryAccount else accounts.getAccountByNickname(nickname)

    protected fun fail(message: Int): BriaError {
        val error = BriaError(application.getString(message))
        lastErrorValue = error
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
        if (state == currentPhoneState) return
        currentPhoneState = state
        setAudioMode(state)
        followProximity()
        PhoneStateRxObservable.update(state)
        observers.notifyObservers { it.onPhoneStateChanged(state) }
    }

    /** The screen goes off at the ear: near the proximity sensor while a call is heard on the earpiece. */
    private fun followProximity() = BriaGraph.proximityManager.setEnabled(application,
        currentPhoneState == IPhoneCtrlEvents.EPhoneState.eInCall && phoneAudioOutput == EPhoneAudioOutput.eHandsetEarpiece)

    /**
     * Puts the audio system in call mode while a call is going on. The MC40 handheld does not
     * route call audio to its earpiece by itself: it is sent there when a call starts.
     */
    private fun setAudioMode(state: IPhoneCtrlEvents.EPhoneState) {
        try {
            if (state == IPhoneCtrlEvents.EPhoneState.eInCall) {
                audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                if (device.model == Device.EModel.Mc40n0 && phoneAudioOutput == EPhoneAudioOutput.eHandsetEarpiece) {
                    @Suppress("DEPRECATION")
                    audioManager.isSpeakerphoneOn = false
                }
            } else if (state == IPhoneCtrlEvents.EPhoneState.eIdle) {
                audioManager.mode = AudioManager.MODE_NORMAL
            }
        } catch (e: SecurityException) {
            Log.w(TAG, "Audio mode not changed: $e")
        }
    }

    private fun toneFor(digit: Char): Int? = when (digit) {
        in '0'..'9' -> ToneGenerator.TONE_DTMF_0 + (digit - '0')
        '*' -> ToneGenerator.TONE_DTMF_S
        '#' -> ToneGenerator.TONE_DTMF_P
        else -> null
    }

    /** [call] for a number that may be missing; a missing number fails like an empty one (tPhoneCtrlNoNumber). */
    @JvmName("callNullableNumber")
    fun call(number: String?, nickname: String?, displayName: String?, callType: CallData.ECallType): Boolean =
        place(number.orEmpty(), accountByNickname(nickname), displayName, callType)

    /** [callVideo] from [account] for a number that may be missing; a missing number fails like an empty one. */
    @JvmName("callVideoNullableNumber")
    fun callVideo(number: String?, account: Account?, displayName: String?): Boolean =
        callVideo(number.orEmpty(), account, displayName)

    /** [prefixCall] from [account] for a number that may be missing; a missing number fails like an empty one. */
    @JvmName("prefixCallNullableNumber")
    fun prefixCall(number: String?, account: Account?, displayName: String?): Boolean =
        prefixCall(number.orEmpty(), account, displayName)

    /** [callVideo] for a number that may be missing; a missing number fails like an empty one. */
    @JvmName("callVideoNullableNumber")
    fun callVideo(number: String?, nickname: String?, displayName: String?): Boolean =
        placeVideo(number.orEmpty(), accountByNickname(nickname), displayName)

    companion object {
        private const val TAG = "PhoneController"
        private const val DTMF_VOLUME = 80
        private const val DTMF_DURATION_MS = 150

        /** Genband call modes ([call7Params]): VoIP, circuit switched, single stage dialing, click to call. */
        const val CALL_MODE_VOIP = 1
        const val CALL_MODE_CS = 2
        const val CALL_MODE_SSD = 100
        const val CALL_MODE_CTC = 101
    }
}
