package com.lanvino.common.util

import android.content.Context

/**
 * The text shown when a call ends with a SIP error.
 */
object BriaSipError {
    private const val KEY_PREFIX = "tSipErr_"

    /**
     * With [branded] on, the brand's own text for [sipCode]: the string resource named
     * "tSipErr_<code>". A brand that has no text for the code gets that name itself back, which
     * callers recognise by its "tSipErr_" start. Without branding, the code and the server's
     * reason, e.g. "486 Busy Here" (just the code when the server gave no reason).
     */
    @JvmStatic
    fun getUserMsg(context: Context, branded: Boolean, sipCode: Int, sipStatus: String?): String {
        if (branded) {
            val key = KEY_PREFIX + sipCode
            val id = context.resources.getIdentifier(key, "string", context.packageName)
            return if (id != 0) LocalString.getExtStr(context, id) else key
        }
        val reason = sipStatus.orEmpty().trim()
        return if (reason.isEmpty()) sipCode.toString() else "$sipCode $reason"
    }
}
