/*
 * Decides whether an incoming SIP message belongs in an SMS chat or a SIP IM chat. The checks run
 * in a fixed order. If SMS is off globally or for the account, the result is SIP. Otherwise, if IM
 * is off, the result is SMS. Only when both are on do the configured custom SMS header names and
 * then the message type string decide, with SIP as the final fallback.
 */
package com.lanvino.common.messagingandpresence

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.roomdb.entities.ChatType.SIP
import com.lanvino.common.controller.im.roomdb.entities.ChatType.SMS
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.util.Log
import com.lanvino.common.util.dumpToString
import com.counterpath.sdk.pb.Account.SipHeader

private const val TAG = "ResolveIncomingMessageTypeForSipTransport"

fun resolveIncomingMessageTypeForSipTransport(
        messagingAndPresence: MessagingAndPresence,
        settings: ISettingsReader<ESetting>,
        resolvedAccount: Account,
        incomingMsgType: String,
        incomingNonStandardHeaders: List<SipHeader>
): ChatType {

    Log.d(TAG, "msgType: $incomingMsgType headers: ${dumpToString(incomingNonStandardHeaders)}")

    if (!isSmsEnabled(messagingAndPresence, resolvedAccount)) {
        return SIP.also {
            Log.d(TAG, "SMS is not enabled, we must treat the message as SIP IM.")
        }
    }

    if (!isImPresenceEnabled(messagingAndPresence, resolvedAccount)) {
        return SMS.also {
            Log.d(TAG, "IM is not enabled, we must treat the message as SMS.")
        }
    }

    // A missing setting counts as no custom headers, so the header matching below never returns.
    val supportedCustomSmsHeaders = settings.getList<String>(ESetting.CustomSMSHeaders, String::class.java) ?: emptyList<String>()
    Log.d(TAG, "${supportedCustomSmsHeaders.size} supported custom SMS headers.")

    val headerFields = incomingNonStandardHeaders.map { it.header }
    Log.d(TAG, "${headerFields.size} headers in message.")

    headerFields.forEach { header ->
        supportedCustomSmsHeaders.forEach {
            // Each configured name is tested as a case-insensitive substring of each header's
            // value, so "x-sms" also matches "X-SMS-Id". The first match returns SMS before the
            // message type is considered.
            if (header.contains(it, true)) {
                return SMS.also { Log.d(TAG, "Matched $header.") }
            }
        }
    }

    return when {
        // The type is compared ignoring case, so "sms", "Mms" and "MMS" all give SMS. An empty or
        // unrecognised type falls through to SIP.
        incomingMsgType.equals("SMS", ignoreCase = true) or
                incomingMsgType.equals("MMS", ignoreCase = true) -> {
            Log.d(TAG, "Resolving as SMS based on message type: $incomingMsgType.")
            SMS
        }
        incomingMsgType.equals("IM", ignoreCase = true) -> {
            Log.d(TAG, "Resolving as IM based on message type: $incomingMsgType.")
            SIP
        }
        else -> {
            Log.d(TAG, "Resolving as IM as final fallback.")
            SIP
        }
    }
}

/**
 * Requires both the global IM check and the account's own IM/presence flag.
 */
private fun isImPresenceEnabled(messagingAndPresence: MessagingAndPresence, account: Account) =
        messagingAndPresence.isIMEnabled() &&
                account.getBool(EAccountSetting.IsIMPresence)

private fun isSmsEnabled(messagingAndPresence: MessagingAndPresence, account: Account) =
        messagingAndPresence.isSmsOverSipEnabled() &&
                account.getBool(EAccountSetting.IsSMS)
