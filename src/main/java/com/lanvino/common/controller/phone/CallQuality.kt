package com.lanvino.common.controller.phone

import com.counterpath.sdk.pb.Conversation

/**
 * The media quality of a call as the SDK rates it; [sdkValue] is the SDK's CallQuality_ constant.
 */
enum class CallQuality(val sdkValue: Int) {
    Unknown(Conversation.CallQuality_Unknown),
    Good(Conversation.CallQuality_Good),
    Poor(Conversation.CallQuality_Poor);

    companion object {
        /** The quality for an SDK value; values the app does not know count as Unknown. */
        @JvmStatic
        fun fromSdkValue(value: Int): CallQuality = values().firstOrNull { it.sdkValue == value } ?: Unknown
    }
}
