package com.lanvino.common.controller.phone.callsapi

import com.lanvino.common.controller.phone.EPhoneAudioOutput

/**
 * The calls going on and what the call screen can do with them. Actions without a call id act on
 * the active call (the one in focus).
 */
interface ICallsApi {

    /** The calls not ended yet, oldest first. */
    val calls: List<CallInfo>

    /** The call in focus: the last answered or placed call that is not held, else the newest. */
    val activeCall: CallInfo?

    /** The call ringing in, if any. */
    val incomingCall: CallInfo?

    /** A call placed here and not answered yet, if any. */
    val outgoingCall: CallInfo?

    /** The call to show first: a ringing call, else the active call. */
    val mostImportantCall: CallInfo?

    /** Two or more calls joined into a local conference. */
    val isConference: Boolean

    /** All calls go through one account (merging and transferring between them is possible). */
    val isUsingOneAccount: Boolean

    /** Video can be used on the active call's account. */
    val isVideoEnabled: Boolean

    fun addListener(listener: ICallsApiListener)
    fun removeListener(listener: ICallsApiListener)

    /** Places a call to [number] from the account [accountId]. */
    fun call(number: String, accountId: String): Boolean

    fun answer(): Boolean
    fun hangup(callId: Int): Boolean
    fun hold(): Boolean
    fun resume(): Boolean
    /** Puts the active call on hold and resumes the other one. */
    fun swap(): Boolean
    /** Joins the two calls into a local conference. */
    fun merge(): Boolean
    /** Splits a local conference back into separate calls. */
    fun split(): Boolean
    /** Blind-transfers the active call to [target]. */
    fun transferTo(target: String): Boolean
    /** Transfers the held call to the active one (both calls leave this phone). */
    fun attendedTransfer(): Boolean
    fun sendDtmf(digits: String)
    fun silenceRingtone()

    fun setMicMuteState(muted: Boolean)
    fun setOutputDevice(output: EPhoneAudioOutput, byUser: Boolean)
    /** Speaker on, or back to the earpiece/headset. */
    fun toggleSpeakerByUser()

    fun canStartVideo(): Boolean
    fun canStopVideo(): Boolean
    fun startVideo(): Boolean
    fun stopVideo(): Boolean
    fun startCapture()
    fun stopCapture()
    fun swapCamera()
}
