/*
 * Turns the phone controller's call list into CallInfo snapshots and carries out call-screen
 * actions on the CallManager that callManager yields, returning false when there is none. On top
 * of the controller it keeps two pieces of state: focusCallId, which steers activeCall, and
 * conferenced, the ids merged into a local conference. Events enter through the internal
 * on-methods, which first adjust that state and then hand snapshots to listeners. Getters build
 * new snapshots on every read.
 */
package com.lanvino.common.controller.phone.callsapi

import com.lanvino.common.controller.phone.EPhoneAudioOutput
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.video.VideoData
import com.lanvino.common.observers.EMediaStatus
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.sdkwrapper.CallManager
import com.lanvino.common.util.Log

import java.util.concurrent.CopyOnWriteArrayList

/**
 * [ICallsApi] over the SIP stack's [CallManager] (got through [callManager], null until the stack
 * runs) for [phoneCtrl]. The phone controller passes on the call manager's events, which become
 * [CallInfo] snapshots for the listeners.
 */
class CallsApiImpl(
    private val phoneCtrl: PhoneController,
    private val callManager: () -> CallManager?,
) : ICallsApi {

    /**
     * Copy-on-write: each forEach walks the list as it was when the loop began, even if a listener
     * adds or removes listeners meanwhile.
     */
    private val listeners = CopyOnWriteArrayList<ICallsApiListener>()
    /**
     * Merged call ids, touched only under its own lock; ended calls leave in onCallEnded and,
     * lazily, whenever isConference is read.
     */
    private val conferenced = HashSet<Int>()
    /**
     * Set on placing a call, answering, swapping, or by the first connected update while empty;
     * cleared when its call ends, which lets activeCall fall back to the newest non-ringing call.
     */
    @Volatile private var focusCallId: Int? = null

    override val calls: List<CallInfo>
        get() = phoneCtrl.callListCopy.map { it.toInfo() }

    /**
     * Order: the focused call unless it rings, else the last non-ringing call, else the last call.
     * Example: [7 connected, 9 ringing] with no focus gives 7; only 9 ringing gives 9.
     */
    override val activeCall: CallInfo?
        get() {
            val all = phoneCtrl.callListCopy
            val focused = all.firstOrNull { it.callId == focusCallId && it.state != CallData.ECallState.INCOMING }
            // A call that only rings is the active one while there is no other (the call screen shows it).
            return (focused ?: all.lastOrNull { it.state != CallData.ECallState.INCOMING } ?: all.lastOrNull())?.toInfo()
        }

    override val incomingCall: CallInfo?
        get() = phoneCtrl.getIncomingCall()?.toInfo()

    override val outgoingCall: CallInfo?
        get() = phoneCtrl.callListCopy.firstOrNull {
            it.state == CallData.ECallState.TRYING || it.state == CallData.ECallState.RINGING
        }?.toInfo()

    override val mostImportantCall: CallInfo?
        get() = incomingCall ?: activeCall

    /**
     * Reading prunes ids of calls the controller no longer lists, then needs two left. Example:
     * merged {3, 5}; once call 5 is gone the set is {3} and this is false.
     */
    override val isConference: Boolean
        get() = synchronized(conferenced) {
            conferenced.retainAll(phoneCtrl.callListCopy.map { it.callId }.toSet())
            conferenced.size >= 2
        }

    /**
     * Counts distinct nicknames, so no calls at all also gives true.
     */
    override val isUsingOneAccount: Boolean
        get() = phoneCtrl.callListCopy.map { it.accountNickname }.distinct().size <= 1

    override val isVideoEnabled: Boolean
        get() = activeCall?.isVideo == true

    override fun addListener(listener: ICallsApiListener) {
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    override fun removeListener(listener: ICallsApiListener) {
        listeners.remove(listener)
    }

    override fun call(number: String, accountId: String): Boolean =
        phoneCtrl.call(number, accountId, "", CallData.ECallType.Generic)

    override fun answer(): Boolean {
        val incoming = phoneCtrl.getIncomingCall() ?: return false
        // Answering a second call holds the one in progress.
        activeCall?.let { if (it.state == CallInfo.ECallState.ACTIVE && !it.isLocalHold) manager()?.hold(it.callId) }
        // Focus moves before answering so that, once the call leaves the ringing state, activeCall
        // picks it; while it rings activeCall skips it. The hold above is not checked.
        focusCallId = incoming.callId
        // Video only when the call offers it and its account allows video; otherwise the answer is
        // audio only.
        val video = incoming.callType == CallData.ECallType.Video && phoneCtrl.isVideoAllowedFor(incoming.accountNickname)
        return manager()?.answer(incoming.callId, video) == true
    }

    override fun hangup(callId: Int): Boolean = manager()?.end(callId) == true

    override fun hold(): Boolean {
        // Each member is held; map runs every hold before all checks the results, so one failure
        // does not skip the rest but makes the result false.
        if (isConference) return conferenceCalls().map { manager()?.hold(it) == true }.all { it }
        val call = activeCall ?: return false
        return manager()?.hold(call.callId) == true
    }

    override fun resume(): Boolean {
        if (isConference) return conferenceCalls().map { manager()?.unhold(it) == true }.all { it }
        val call = activeCall ?: return false
        return manager()?.unhold(call.callId) == true
    }

    override fun swap(): Boolean {
        // Swapping needs exactly two non-ringing, unmerged calls with one connected; otherwise
        // false.
        val all = phoneCtrl.callListCopy.filter { it.state != CallData.ECallState.INCOMING }
        if (all.size != 2 || isConference) return false
        val current = all.firstOrNull { it.state == CallData.ECallState.CONNECTED } ?: return false
        val other = all.first { it !== current }
        val manager = manager() ?: return false
        // A failed hold returns before focus moves, leaving everything as it was; the resume below
        // is not checked.
        if (!manager.hold(current.callId)) return false
        focusCallId = other.callId
        manager.unhold(other.callId)
        notifyActiveChanged()
        return true
    }

    override fun merge(): Boolean {
        val all = phoneCtrl.callListCopy.filter { it.state != CallData.ECallState.INCOMING }
        if (all.size < 2) return false
        synchronized(conferenced) { all.forEach { conferenced.add(it.callId) } }
        all.forEach {
            it.analyticsData.markInConference()
            // Calls held here are resumed so none stays held here; calls held by the far end are
            // left, and true is returned even if a resume fails.
            if (it.state == CallData.ECallState.LOCAL_HOLD) manager()?.unhold(it.callId)
        }
        notifyActiveChanged()
        return true
    }

    override fun split(): Boolean {
        if (!isConference) return false
        // Cleared first, so isConference is false from here and later holds act on single calls.
        synchronized(conferenced) { conferenced.clear() }
        // The call in focus stays connected; the others wait on hold.
        val focus = activeCall?.callId
        // Connected calls other than the focused one go on hold; calls already held stay so.
        phoneCtrl.callListCopy.filter { it.callId != focus && it.state == CallData.ECallState.CONNECTED }
            .forEach { manager()?.hold(it.callId) }
        notifyActiveChanged()
        return true
    }

    override fun transferTo(target: String): Boolean {
        val call = activeCall ?: return false
        return phoneCtrl.transfer(call.callId, target, call.accountId, false)
    }

    override fun attendedTransfer(): Boolean {
        val all = phoneCtrl.callListCopy.filter { it.state != CallData.ECallState.INCOMING }
        // Needs exactly two non-ringing calls, one held here (the party sent on) and the other
        // (the consultation); any other setup gives false.
        if (all.size != 2) return false
        val held = all.firstOrNull { it.state == CallData.ECallState.LOCAL_HOLD } ?: return false
        val consulted = all.first { it !== held }
        // The held party is sent to the consulted one, then this side leaves the consultation call.
        if (manager()?.transfer(held.callId, consulted.remoteAddress) != true) return false
        // Ended only once the manager accepts the transfer, and the end is not checked; a failed
        // transfer leaves both calls as they were.
        manager()?.end(consulted.callId)
        return true
    }

    override fun sendDtmf(digits: String) {
        val call = activeCall ?: return
        phoneCtrl.sendDtmf(call.callId, digits)
    }

    override fun silenceRingtone() {
        phoneCtrl.silenceRingtone()
    }

    override fun setMicMuteState(muted: Boolean) = phoneCtrl.setMicrophoneMute(muted)

    override fun setOutputDevice(output: EPhoneAudioOutput, byUser: Boolean) {
        Log.d(TAG, "Output to $output${if (byUser) " (user)" else ""}")
        phoneCtrl.setPhoneAudioOutput(output)
    }

    override fun toggleSpeakerByUser() {
        // Speaker goes to the earpiece; any other output, wired or Bluetooth included, goes to the
        // speaker.
        setOutputDevice(
            if (phoneCtrl.phoneAudioOutput == EPhoneAudioOutput.eSpeakerPhone) EPhoneAudioOutput.eHandsetEarpiece
            else EPhoneAudioOutput.eSpeakerPhone, true)
    }

    /**
     * Only an answered call not yet sending video, on an account where video is allowed.
     */
    override fun canStartVideo(): Boolean {
        val call = activeCall ?: return false
        return call.state == CallInfo.ECallState.ACTIVE && !call.isSendingVideo &&
            phoneCtrl.isVideoAllowedFor(call.accountId)
    }

    override fun canStopVideo(): Boolean = activeCall?.isSendingVideo == true

    override fun startVideo(): Boolean {
        if (!canStartVideo()) return false
        val call = activeCall ?: return false
        phoneCtrl.videoFor(call.callId, VideoData.EVideoState.Active, send = true)
        notifyUpdated(call.callId)
        return true
    }

    override fun stopVideo(): Boolean {
        if (!canStopVideo()) return false
        val call = activeCall ?: return false
        // Stopped with sending off ends video on the call; stopCapture instead keeps it Active and
        // only stops sending.
        phoneCtrl.videoFor(call.callId, VideoData.EVideoState.Stopped, send = false)
        notifyUpdated(call.callId)
        return true
    }

    // Capture changes on a call that has video already; video itself starts through startVideo's gate.
    override fun startCapture() {
        videoCall()?.let { phoneCtrl.videoFor(it.callId, VideoData.EVideoState.Active, send = true) }
    }

    override fun stopCapture() {
        videoCall()?.let { phoneCtrl.videoFor(it.callId, VideoData.EVideoState.Active, send = false) }
    }

    private fun videoCall(): CallInfo? = activeCall?.takeIf { it.isVideo && phoneCtrl.isVideoAllowedFor(it.accountId) }

    override fun swapCamera() {
        activeCall?.let { phoneCtrl.swapCamera(it.callId) }
    }

    internal fun onNewCall(call: CallData) {
        // Outgoing calls take focus at once; incoming ones only through answer or a connected
        // update.
        if (call.direction == CallData.DIRECTION_OUTGOING) focusCallId = call.callId
        val info = call.toInfo()
        // Read after focus moves: a new outgoing call is most important unless another call rings,
        // as the ringing call comes first.
        val mostImportant = mostImportantCall?.callId == call.callId
        listeners.forEach { it.onNewCall(info, mostImportant) }
    }

    internal fun onCallUpdated(call: CallData) {
        // A call that connects while nothing has focus takes it; a focused call is never replaced
        // here.
        if (call.state == CallData.ECallState.CONNECTED && focusCallId == null) focusCallId = call.callId
        val info = call.toInfo()
        listeners.forEach { it.onCallUpdated(info) }
    }

    internal fun onCallEnded(call: CallData, isLastCall: Boolean) {
        // Removed first, so the ended call's snapshot shows isConference false.
        synchronized(conferenced) { conferenced.remove(call.callId) }
        val info = call.toInfo()
        listeners.forEach { it.onCallEnded(info, isLastCall) }
        // Listeners hear of the end first; then, if the ended call had focus and calls remain,
        // focus falls back by activeCall's rules and they hear of the new active call.
        if (focusCallId == call.callId) {
            focusCallId = null
            if (!isLastCall) notifyActiveChanged()
        }
    }

    internal fun onRecordingChanged() {
        listeners.forEach { it.onCallRecordingStatusChanged() }
    }

    internal fun onOutputChanged(output: EPhoneAudioOutput) {
        listeners.forEach { it.onOutputChanged(output) }
    }

    private fun notifyActiveChanged() {
        val info = activeCall ?: return
        listeners.forEach { it.onActiveCallChanged(info) }
    }

    private fun notifyUpdated(callId: Int) {
        val info = phoneCtrl.getCall(callId)?.toInfo() ?: return
        listeners.forEach { it.onCallUpdated(info) }
    }

    /**
     * Copied under the lock so holds and resumes run without holding it.
     */
    private fun conferenceCalls(): List<Int> = synchronized(conferenced) { conferenced.toList() }

    /**
     * Asks the provider each time, so a stack started or stopped later is seen.
     */
    private fun manager(): CallManager? = callManager()

    /**
     * Builds a snapshot of the call with its video data; isVideoRejected marks an answered video
     * call whose video data is missing or Stopped.
     */
    private fun CallData.toInfo(): CallInfo {
        val video = phoneCtrl.videoDataOf(callId)
        // Feeds isCanceled. Example: ended, answer time 0 and status 487 give true; status 486 or
        // any answer time gives false.
        val ended = state == CallData.ECallState.ENDED
        return CallInfo(
            callId = callId,
            accountId = accountNickname,
            direction = direction,
            state = when (state) {
                CallData.ECallState.INCOMING -> CallInfo.ECallState.INCOMING
                CallData.ECallState.TRYING, CallData.ECallState.RINGING -> CallInfo.ECallState.OUTGOING
                CallData.ECallState.ENDED -> CallInfo.ECallState.ENDED
                else -> CallInfo.ECallState.ACTIVE
            },
            remoteUser = remoteUser,
            remoteDisplayName = remoteDisplayName,
            remoteAddress = remoteAddress,
            // A call offering video is one only where video is allowed (the licence gate).
            isVideo = (callType == CallData.ECallType.Video && phoneCtrl.isVideoAllowedFor(accountNickname)) || video != null,
            isSendingVideo = video?.sendLocalVideo == true,
            isReceivingVideo = video?.receiveRemoteVideo == true,
            isVideoRejected = callType == CallData.ECallType.Video && callAnswerTimestamp > 0 &&
                (video == null || video.state == VideoData.EVideoState.Stopped),
            isLocalHold = state == CallData.ECallState.LOCAL_HOLD,
            isRemoteHold = state == CallData.ECallState.REMOTE_HOLD,
            isConference = synchronized(conferenced) { conferenced.contains(callId) },
            isServerConference = isVccsCall,
            isVccsCall = isVccsCall,
            isAudioEncrypted = isAudioEncrypted,
            audioMediaStatus = when (state) {
                // Held here gives SEND_ONLY and held by the far end RECEIVE_ONLY; ringing and
                // other unlisted states give NONE.
                CallData.ECallState.CONNECTED -> EMediaStatus.ACTIVE
                CallData.ECallState.LOCAL_HOLD -> EMediaStatus.SEND_ONLY
                CallData.ECallState.REMOTE_HOLD -> EMediaStatus.RECEIVE_ONLY
                CallData.ECallState.ENDED -> EMediaStatus.INACTIVE
                else -> EMediaStatus.NONE
            },
            statusCode = statusCode,
            statusText = if (statusCode == 0) "" else "SIP $statusCode",
            isCanceled = ended && callAnswerTimestamp == 0L && statusCode == SIP_REQUEST_TERMINATED,
            isRedirected = transferStatus == CallData.TRANSFER_COMPLETED,
            isDispositionVM = isDispositionVM,
            isSuppressedLog = false,
            isUsingNativeDialerUi = false,
            startTimestamp = callStartTimestamp,
            answerTimestamp = callAnswerTimestamp,
            endTimestamp = callDisconnectTimestamp,
        )
    }

    companion object {
        private const val TAG = "CallsApi"
        private const val SIP_REQUEST_TERMINATED = 487
    }
}
