package com.lanvino.common.pushtotalk

import com.counterpath.sdk.pb.PushToTalk

/**
 * How the PTT service reaches the others: Lan finds them by unicast discovery over the unicast IP
 * ranges of the local network, Wan goes through the auth and conference servers.
 * [sdkValue] is the SDK's service type code.
 */
enum class PttOperationMode(val sdkValue: Int) {
    Lan(PushToTalk.PttServiceType_Lan),
    Wan(PushToTalk.PttServiceType_Wan)
}
