package com.lanvino.common.controller.phone.callsapi

import com.lanvino.common.controller.phone.EPhoneAudioOutput

/**
 * Told by [ICallsApi] of changes to the calls. Calls arrive on the main thread.
 */
interface ICallsApiListener {
    /** A call started; [isMostImportantCall] when it is now the one the call screen shows. */
    fun onNewCall(callInfo: CallInfo, isMostImportantCall: Boolean)

    /** A call changed (state, hold, video...). */
    fun onCallUpdated(callInfo: CallInfo)

    /** The call in focus changed to [callInfo]. */
    fun onActiveCallChanged(callInfo: CallInfo)

    /** A call ended; [isLastCall] when no call remains. */
    fun onCallEnded(callInfo: CallInfo, isLastCall: Boolean)

    /** Call audio moved to [audioOutput]. */
    fun onOutputChanged(audioOutput: EPhoneAudioOutput)

    /** The user asked to record the call. */
    fun onCallRecordingStartRequested()

    /** A call's recording started or stopped. */
    fun onCallRecordingStatusChanged()
}
