/*
 * Gives phone-controller observers a base whose every event, from call connect and end to mute,
 * phone state and the end-of-call analytics with its optional video data and statistics, does
 * nothing, so subclasses override only what they handle.
 */
package com.lanvino.common.controller.phone.adapter

import com.counterpath.sdk.pb.Conversation
import com.lanvino.common.controller.phone.IPhoneCtrlEvents
import com.lanvino.common.controller.phone.IPhoneCtrlObserver
import com.lanvino.common.controller.video.VideoData
import com.lanvino.common.sdkwrapper.CallData

/** An [IPhoneCtrlObserver] that ignores every event; observers override the ones they need. */
open class PhoneObserverAdapter : IPhoneCtrlObserver {
    override fun onCallConnected(activeCalls: Int) = Unit
    override fun onCallEnded(activeCalls: Int) = Unit
    override fun onCallEndedForAnalytics(data: CallData, videoData: VideoData?, statistics: Conversation.ConversationStatistics?) = Unit
    override fun onMicrophoneMuteChanged() = Unit
    override fun onPhoneStateChanged(state: IPhoneCtrlEvents.EPhoneState) = Unit
}
