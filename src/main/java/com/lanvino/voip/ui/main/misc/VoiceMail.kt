/*
 * Turns a voicemail message count into a tab badge. None gives no badge, Some gives the short
 * voicemail string, and Exactly gives the number itself.
 */
package com.lanvino.voip.ui.main.misc

import android.content.Context

import com.lanvino.common.controller.accounts.core.mwi.Mwi
import com.lanvino.common.customelements.internal.views.tabs.BadgeInfo
import com.lanvino.common.util.CrashInDebug
import com.lanvino.voip.R

fun createBadgeInfo(messageCount: Mwi.MessageCount, context: Context): BadgeInfo? {
    return when (messageCount) {
        is Mwi.MessageCount.None -> null
        is Mwi.MessageCount.Some -> BadgeInfo(context.getString(R.string.tVoicemailShort))
        is Mwi.MessageCount.Exactly -> when {
            // Counts above 9 are shown as "9+". For example, 12 shows "9+" while 9 shows "9".
            messageCount.value > 9 -> BadgeInfo("9+")
            else -> BadgeInfo(messageCount.value.toString())
        }
        else -> {
            // Any other MessageCount subtype is reported through CrashInDebug and gets no badge.
            CrashInDebug.with("VoiceMail", "Unexpected count: $messageCount")
            null
        }
    }
}
