package com.lanvino.common.controller.phone.callsapi

import com.lanvino.common.controller.phone.EPhoneAudioOutput

/**
 * An [ICallsApiListener] that ignores every event; listeners extend it and override the events
 * they need.
 */
open class CallsApiAdapter : ICallsApiListener {
    override fun onNewCall(callInfo: CallInfo, isMostImportantCall: Boolean) = Unit
    override fun onCallUpdated(callInfo: CallInfo) = Unit
    override fun onActiveCallChanged(callInfo: CallInfo) = Unit
    override fun onCallEnded(callInfo: CallInfo, isLastCall: Boolean) = Unit
    override fun onOutputChanged(audioOutput: EPhoneAudioOutput) = Unit
    override fun onCallRecordingStartRequested() = Unit
    override fun onCallRecordingStatusChanged() = Unit
}
