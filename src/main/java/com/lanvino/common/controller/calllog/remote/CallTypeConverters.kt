/*
 * Translates between CallType and the SDK's integer call-type codes, and derives a utilization
 * flag value from a call log entity. The two mappings are not exact inverses, so converting a type
 * to a code and back can yield a different type.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType

private const val TAG = "MapFunctions"

// Numeric call type codes used by the SDK
fun toSdkCallType(type: CallType): Int = when (type) {
	CallType.MISSED -> 3
	CallType.INCOMING -> 2
	CallType.OUTGOING -> 1
	CallType.FORWARDED -> 4
	// VOICE_MAIL shares code 1 with OUTGOING, so fromSdkCallType turns it back into OUTGOING.
	CallType.VOICE_MAIL -> 1
	CallType.COMPLETED_ELSEWHERE -> 5
	CallType.BLOCKED -> 6
	CallType.CONFERENCE -> 10
	CallType.CONFERENCE_HOSTED -> 11
}

/**
 * Code 2 and any unlisted code, such as 0 or 7, fall through to INCOMING.
 */
fun fromSdkCallType(index: Int): CallType = when (index) {
	3 -> CallType.MISSED
	4 -> CallType.FORWARDED
	5 -> CallType.COMPLETED_ELSEWHERE
	6 -> CallType.BLOCKED
	1 -> CallType.OUTGOING
	10 -> CallType.CONFERENCE
	11 -> CallType.CONFERENCE_HOSTED
	else -> CallType.INCOMING
}

// Utilization flags: 16 conference, 8 hosted conference, 1 video call
fun utilizationStateFromCallType(log: CallLogEntity): Int = if (log.callType == CallType.CONFERENCE) 16
else if (log.callType == CallType.CONFERENCE_HOSTED) 8
else if (log.videoCall) 1
else 0
