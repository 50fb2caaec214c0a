package com.lanvino.common.controller.phone

import com.counterpath.sdk.pb.Conversation
import com.lanvino.common.controller.video.VideoData
import com.lanvino.common.sdkwrapper.CallData

/** Told by [PhoneController] of calls connecting and ending and of microphone changes. */
interface IPhoneCtrlObserver {
    /** A call connected; [activeCalls] calls are going on now. */
    fun onCallConnected(activeCalls: Int)

    /** A call ended; [activeCalls] calls remain. */
    fun onCallEnded(activeCalls: Int)

    /** A call ended, with what analytics report of it ([videoData] and [statistics] may be null). */
    fun onCallEndedForAnalytics(data: CallData, videoData: VideoData?, statistics: Conversation.ConversationStatistics?)

    fun onMicrophoneMuteChanged()

    /** The phone state changed. */
    fun onPhoneStateChanged(state: IPhoneCtrlEvents.EPhoneState)
}
