package com.lanvino.common.analytics

import android.os.Bundle
import com.lanvino.common.network.INetworkObserver
import com.lanvino.common.sdkwrapper.CallData

/**
 * Business-intelligence reports: which features are used. Each report becomes an [Analytics]
 * event named "bi_..." carrying what was reported.
 */
class BIAnalytics private constructor() {

    /** A button or list item that was used, by its screen or feature name. */
    fun reportUIClick(name: String) {
        Analytics.send("bi_ui_click", "item", name.trim())
    }

    fun reportConnectionState(type: INetworkObserver.ENetworkType) {
        Analytics.send("bi_connection_state", "state", type.name)
    }

    /** state: 0 logged in, 2 failed. */
    fun reportProvisioningState(state: Int) {
        Analytics.send("bi_provisioning_state", "state", state.toString())
    }

    fun reportFireTransferSent() {
        Analytics.send("bi_file_transfer", "direction", "sent")
    }

    fun reportFireTransferReceived() {
        Analytics.send("bi_file_transfer", "direction", "received")
    }

    /** An ended call: its direction, how it ended, how long it was talked and what it used. */
    fun reportCallEnd(data: CallData) {
        val answered = data.callAnswerTimestamp > 0
        val talkSeconds = if (answered) (data.callDisconnectTimestamp - data.callAnswerTimestamp) / 1000 else 0L
        val params = Bundle().apply {
            putString("direction", if (data.direction == CallData.DIRECTION_INCOMING) "incoming" else "outgoing")
            putInt("status", data.statusCode)
            putBoolean("answered", answered)
            putLong("duration", talkSeconds)
            putString("audio_codec", data.analyticsData.audioCodec)
            putString("video_codec", data.analyticsData.videoCodec)
            putBoolean("conference", data.analyticsData.wasInConference())
            putBoolean("encrypted", data.isAudioEncrypted)
            putBoolean("recorded", data.isCallRecorded)
            putBoolean("one_way_audio", data.analyticsData.isOneWayAudio)
        }
        Analytics.send("bi_call_end", params)
    }

    companion object {
        private val instance = BIAnalytics()

        @JvmStatic
        fun get(): BIAnalytics = instance
    }
}
