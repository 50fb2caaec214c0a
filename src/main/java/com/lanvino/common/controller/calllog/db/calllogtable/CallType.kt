package com.lanvino.common.controller.calllog.db.calllogtable

/**
 * Kind of a call log entry, stored by name in the calllog.callType column. The first three keep
 * the ordinals BroadWorks uses for its call log lists (0 received, 1 placed, 2 missed).
 */
enum class CallType {
    INCOMING,
    OUTGOING,
    MISSED,
    VOICE_MAIL,
    FORWARDED,
    /** An incoming call that rang here but was answered on another device of the same user. */
    COMPLETED_ELSEWHERE,
    BLOCKED,
    /** A collaboration conference joined as a guest. */
    CONFERENCE,
    /** A collaboration conference hosted by this user. */
    CONFERENCE_HOSTED
}
