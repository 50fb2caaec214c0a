package com.lanvino.common.controller.calllog.db.pttcalllogtable

/** Direction of a push-to-talk session; stored by name in ptt_call_log.callType. */
enum class PttCallType {
    INCOMING,
    OUTGOING,
    MISSED
}
