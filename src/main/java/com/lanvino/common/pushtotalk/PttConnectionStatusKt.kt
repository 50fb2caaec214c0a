package com.lanvino.common.pushtotalk

import com.lanvino.common.R
import com.lanvino.common.util.CrashInDebug
import com.counterpath.sdk.pb.PushToTalk
import com.counterpath.sdk.pb.PushToTalk.PushToTalkEvents
import com.counterpath.sdk.pb.nano.Networkchangemanager

private const val TAG = "PttConnectionStatus"

/**
 * Maps codes 0 to 6: 3 is green; 1, 2 and 4 are yellow; 0, 5 and 6 are red. Any other value goes
 * to CrashInDebug and falls back to red.
 */
internal fun statusToDrawableRes(pttServiceStatus: Int): Int {
    return when (pttServiceStatus) {
        0 -> R.drawable.ptt_connection_red
        1 -> R.drawable.ptt_connection_yellow
        2 -> R.drawable.ptt_connection_yellow
        3 -> R.drawable.ptt_connection_green
        4 -> R.drawable.ptt_connection_yellow
        5 -> R.drawable.ptt_connection_red
        6 -> R.drawable.ptt_connection_red
        else -> CrashInDebug.with(TAG, "Unknown value: $pttServiceStatus").let { R.drawable.ptt_connection_red }
    }
}

/**
 * Builds one line per field, each ending with the platform line separator.
 */
internal fun getContentDescription(event: PushToTalkEvents.PttServiceStatusChangedEvent): String {
    val sb = StringBuilder()
    sb.append("Status: " + event.serviceStatus.decodeStatus())
    sb.appendln()
    sb.append("Transport: " + event.transport.decodeTransport())
    sb.appendln()
    sb.append("Reason: " + event.serviceReason.decodeReason())
    sb.appendln()
    // The Message line is present only when the description is non-empty.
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
            // replace strips every occurrence of the prefix, not just the leading one. With no
            // matching field the code comes back as decimal text, e.g. 9 gives "9".
            it.name.replace(prefix, "") }
        ?: code.toString()
