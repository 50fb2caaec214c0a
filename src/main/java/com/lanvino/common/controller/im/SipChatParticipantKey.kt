/*
 * Builds SIP chat participant keys and prints them as "username@address", with toString returning
 * the same text. The string factory trims the input, passes it through SipAddressUtils.unSipify,
 * and accepts it only if it has exactly one '@' with non-blank text on both sides. The
 * server-and-username factory checks only for nulls and a blank username. The account factory
 * reads the Domain and UserName settings; if either is unusable, it reports through CrashInDebug
 * and still returns a key.
 */
package com.lanvino.common.controller.im

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.SipAddressUtils

/**
 * Chat participant identified by a SIP username and its server.
 */
data class SipChatParticipantKey(val server: Server, val username: String) : ChatParticipantKey() {
    /**
     * The same string is returned by toString, so logging or string-concatenating a key gives the
     * user@address form.
     */
    val formattedAsEmailAddress: String
        get() = "$username@${server.address}"

    override fun toString(): String {
        return formattedAsEmailAddress
    }

    companion object {
        private const val TAG = "SipChatParticipantKey"

        fun tryCreateFromString(stringToParse: String?): SipChatParticipantKey? {
            if (stringToParse == null) {
                return null
            }
            if (stringToParse.isBlank()) {
                return null
            }
            val stringWithoutSipifyStuff = SipAddressUtils.unSipify(stringToParse.trim())
            // Splitting happens at every '@'. "a@b@c" gives three parts and "a" gives one, and
            // both are rejected by the size check. "a@" gives ["a", ""], which the blank check
            // rejects.
            val parts = stringWithoutSipifyStuff.split('@')
            if (parts.size != 2) {
                return null
            }
            if (parts.first().isBlank()) {
                return null
            }
            if (parts[1].isBlank()) {
                return null
            }
            // The text after the '@' becomes the server and the text before it becomes the
            // username.
            return SipChatParticipantKey(Server(parts[1]), parts[0])
        }

        /**
         * Only nullness is checked for the server, while a username is rejected if it is null or
         * blank.
         */
        fun tryCreateFromServerAndUsername(server: Server?, username: String?): SipChatParticipantKey? {
            if (server == null) {
                return null
            }
            if (username == null) {
                return null
            }
            if (username.isBlank()) {
                return null
            }
            return SipChatParticipantKey(server, username)
        }

        fun createFromAccount(account: Account): SipChatParticipantKey {
            val unparsedServer = account.getStr(EAccountSetting.Domain)
            val server = Server.tryCreateFromString(unparsedServer)

            if (server == null) {
                CrashInDebug.with(TAG, "Could not create server: $unparsedServer")
                // When CrashInDebug returns instead of throwing, callers get a non-null key whose
                // server and username are both empty strings.
                return SipChatParticipantKey(Server(""), "")
            }
            val username = account.getStr(EAccountSetting.UserName)
            if (username == null) {
                CrashInDebug.with(TAG, "Username is null?")
                return SipChatParticipantKey(Server(""), "")
            }

            return SipChatParticipantKey(server, username)
        }
    }
}
