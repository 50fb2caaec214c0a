/*
 * Turns push-to-talk service status values into display values. It builds a colored connection
 * drawable from the status code and a multi-line text naming the status, transport, reason and
 * optional message. The names come from reflection over static integer constants whose names share
 * a prefix, so a code with no matching constant shows as its number.
 */
package com.lanvino.common.pushtotalk

import com.lanvino.common.R
import com.lanvino.common.util.CrashInDebug
import com.counterpath.sdk.pb.PushToTalk
import com.counterpath.sdk.pb.PushToTalk.PushToTalkEvents
import com.counterpath.sdk.pb.nano.Networkchangemanager

private const val TAG = "PttConnectionStatus"

/**
 * Connected is green; Connecting, Authenticating and Disconnecting are yellow; Disabled and the
 * two failures are red. Any other value goes to CrashInDebug and falls back to red.
 */
internal fun statusToDrawableRes(pttServiceStatus: Int): Int {
    return when (pttServiceStatus) {
        PushToTalk.PttServiceStatus_Disabled -> R.drawable.ptt_connection_red
        PushToTalk.PttServiceStatus_Connecting -> R.drawable.ptt_connection_yellow
        PushToTalk.PttServiceStatus_Authenticating -> R.drawable.ptt_connection_yellow
        PushToTalk.PttServiceStatus_Connected -> R.drawable.ptt_connection_green
        PushToTalk.PttServiceStatus_Disconnecting -> R.drawable.ptt_connection_yellow
        PushToTalk.PttServiceStatus_ConnectionFailed -> R.drawable.ptt_connection_red
        PushToTalk.PttServiceStatus_AuthenticationFailed -> R.drawable.ptt_connection_red
        else -> CrashInDebug.with(TAG, "Unknown value: $pttServiceStatus").let { R.drawable.ptt_connection_red }
    }
}

/**
 * The result has three or four lines: Status, Transport and Reason always, and Message only when
 * the description is not empty. Each line ends with a line separator.
 */
internal fun getContentDescription(event: PushToTalkEvents.PttServiceStatusChangedEvent): String {
    val sb = StringBuilder()
    sb.append("Status: " + event.serviceStatus.decodeStatus())
    sb.appendln()
    sb.append("Transport: " + event.transport.decodeTransport())
    sb.appendln()
    sb.append("Reason: " + event.serviceReason.decodeReason())
    sb.appendln()
    // An empty description adds no Message line at all, rather than a line with an empty message.
    if (event.statusDescription.isNotEmpty()) {
        sb.append("Message: " + event.statusDescription)
        sb.appendln()
    }
    return sb.toString()
}

private fun Int.decodeStatus() = decodeField(this@decodeStatus, PushToTalk::class.java, "PttServiceStatus_")

private fun Int.decodeReason() = decodeField(this@decodeReason, PushToTalk::class.java, "PttServiceReason_")

private fun Int.decodeTransport() = decodeField(this@decodeTransport, Networkchangemanager.NetworkChangeManagerEvents::class.java, "NetworkTransport_")

// Finds the static constant with the given prefix whose value is the code and returns its name without the prefix
private fun decodeField(code: Int, klazz: Class<*>, prefix: String): String =
    klazz.declaredFields
        .filter { it.name.startsWith(prefix) }
        .firstOrNull { code == it.getInt(null) }
        ?.let {
            // replace removes every place the prefix occurs, not only the start. For example,
            // PttServiceStatus_Connected becomes Connected.
            it.name.replace(prefix, "") }
        ?: code.toString()
