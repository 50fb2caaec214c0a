package com.lanvino.common.controller.im

import com.lanvino.common.xmpp.BareJid

/**
 * Chat participant identified by an XMPP account and a bare Jid.
 */
data class XmppChatParticipantKey(val accountIdentifier: String, val jid: BareJid) : ChatParticipantKey() {

    companion object {
        /**
         *
         * @param accountIdBaam The account identifier
         * @param bare The raw bare Jid
         * @return The built key, or null if a component is missing or invalid
         */
        fun fromRawComponents(accountIdBaam: String?, bare: String?): XmppChatParticipantKey? {
            // Null or blank account identifiers are rejected before the Jid is parsed.
            if (accountIdBaam == null) {
                return null
            }
            if (accountIdBaam.isBlank()) {
                return null
            }
            // Any null from BareJid.from rejects the whole key.
            val jid = BareJid.from(bare) ?: return null

            return XmppChatParticipantKey(accountIdBaam, jid)
        }
    }
}
