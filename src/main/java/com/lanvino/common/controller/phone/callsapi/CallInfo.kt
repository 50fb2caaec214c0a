package com.lanvino.common.controller.phone.callsapi

import com.lanvino.common.observers.EMediaStatus

/**
 * What the call screens, call heads and collaboration code know of one call: a snapshot taken by
 * the calls API each time the call changes (listeners get a new one with each update).
 *
 * [accountId] is the nickname of the account the call goes through; [direction] is 0 for a call
 * placed here and 1 for one received. Times are milliseconds since the epoch, 0 when not reached.
 */
class CallInfo(
    val callId: Int,
    val accountId: String,
    val direction: Int,
    val state: ECallState,
    /** The far end's user part (number or name), as dialled or as the network gave it. */
    val remoteUser: String,
    val remoteDisplayName: String,
    val remoteAddress: String,
    val isVideo: Boolean,
    val isSendingVideo: Boolean,
    val isReceivingVideo: Boolean,
    val isVideoRejected: Boolean,
    val isLocalHold: Boolean,
    val isRemoteHold: Boolean,
    /** Joined with another call into a local conference. */
    val isConference: Boolean,
    /** The far end is a conference bridge. */
    val isServerConference: Boolean,
    val isVccsCall: Boolean,
    val isAudioEncrypted: Boolean,
    val audioMediaStatus: EMediaStatus,
    /** The SIP status the call ended with (0 while it lasts) and its reason text. */
    val statusCode: Int,
    val statusText: String,
    val isCanceled: Boolean,
    val isRedirected: Boolean,
    /** Sent to voicemail. */
    val isDispositionVM: Boolean,
    /** Kept out of the call log. */
    val isSuppressedLog: Boolean,
    /** Placed from the native dialer's UI rather than this app's call screen. */
    val isUsingNativeDialerUi: Boolean,
    val startTimestamp: Long,
    val answerTimestamp: Long,
    val endTimestamp: Long,
) {

    enum class ECallState {
        /** Ringing here, not answered yet. */
        INCOMING,
        /** Placed here, not answered yet. */
        OUTGOING,
        /** Answered, held or not. */
        ACTIVE,
        ENDED
    }

    /** Held from this side. */
    val onHold: Boolean
        get() = isLocalHold

    /** What to look the far end up by in the contacts: the number or user name. */
    val searchData: String
        get() = remoteUser

    /** The name to show for the far end: the display name, or else the user part. */
    val remoteDisplayString: String
        get() = remoteDisplayName.ifBlank { remoteUser }

    /**
     * How long the call has been answered, as "m:ss" or "h:mm:ss"; counts to the end for an ended
     * call, and is "0:00" for a call never answered.
     */
    fun getCallTimeStr(now: Long): String {
        if (answerTimestamp <= 0) return "0:00"
        val end = if (endTimestamp > 0) endTimestamp else now
        val seconds = ((end - answerTimestamp) / 1000).coerceAtLeast(0)
        val h = seconds / 3600
        val m = seconds / 60 % 60
        val s = seconds % 60
        return if (h > 0) String.format("%d:%02d:%02d", h, m, s) else String.format("%d:%02d", m, s)
    }

    /** Java callers read the duration without a clock. */
    fun getCallTimeStr(): String = getCallTimeStr(System.currentTimeMillis())

    /** A blind transfer needs an answered call (held here or not) that is not a conference. */
    val isTransferPossible: Boolean
        get() = state == ECallState.ACTIVE && !isConference && !isServerConference

    /** A video call ringing in from the far end. */
    val isIncomingVideoCall: Boolean
        get() = direction == 1 && isVideo && state == ECallState.INCOMING

    /** When the call's timer starts: its answer time (0 while not answered). */
    val callTimeStart: Long
        get() = answerTimestamp

    override fun toString() = "CallInfo[$callId $state ${if (direction == 1) "from" else "to"} $remoteUser]"
}
