/*
 * Turns the integer XMPP error codes into user-facing text from the app's string resources,
 * returning null only for code 1.
 */
package com.lanvino.common.controller.accounts.core.registration.channels

import android.content.Context

import com.lanvino.common.R
import com.lanvino.common.util.CrashInDebug

object XmppCommon {
    private const val TAG = "XmppCommon"

    // Maps an XMPP error code to a localized description; code 1 has no description.
    fun getXmppErrorDescription(context: Context, errorCode: Int): String? {
        return when (errorCode) {
            1 -> null
            2 -> context.getString(R.string.msgNoHandlerSet)
            3 -> context.getString(R.string.msgIOError)
            4 -> context.getString(R.string.msgDNSError)
            5 -> context.getString(R.string.tUnknownHost)
            6 -> context.getString(R.string.msgConnectionRefused)
            7 -> context.getString(R.string.msgAlreadyEnabled)
            8 -> context.getString(R.string.msgNotEnabled)
            9 -> context.getString(R.string.msgAlreadyConnected)
            10 -> context.getString(R.string.msgNotConnected)
            11 -> context.getString(R.string.msgParseError)
            12 -> context.getString(R.string.msgStreamError)
            13 -> context.getString(R.string.msgTLSFailed)
            14 -> context.getString(R.string.msgCompressionFailed)
            15 -> context.getString(R.string.msgNoSupportedAuth)
            16 -> context.getString(R.string.msgFailedToAuthenticate)
            else -> {
                // Any code outside 1..16 lands here. It fires the debug-only crash helper, then
                // returns the generic login-error string with the raw number appended and no
                // separator. For example, 99 yields that string immediately followed by "99".
                CrashInDebug.with(TAG, "Unknown error: $errorCode")
                context.getString(R.string.tLoginError) + errorCode
            }
        }
    }
}
