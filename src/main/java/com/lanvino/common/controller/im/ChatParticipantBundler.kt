/*
 * Turns XMPP and SIP chat participant keys into Android Bundles and back. The extension functions
 * write string entries under private keys, and ChatParticipantBundler reads the same keys, leaving
 * validation to the key types' own factories.
 */
package com.lanvino.common.controller.im

import android.os.Bundle

fun XmppChatParticipantKey.toBundle(): Bundle {
    val bundle = Bundle()
    bundle.putString(XMPP_ACCOUNT_IDENTIFIER, accountIdentifier)
    bundle.putString(XMPP_BARE_JID, jid.rawValue)
    return bundle
}

fun SipChatParticipantKey.toBundle(): Bundle {
    val bundle = Bundle()
    bundle.putString(SIP_ACCOUNT_IDENTIFIER, formattedAsEmailAddress)
    return bundle
}

/**
 * These keys are the only link between the writers above and the readers below; renaming one makes
 * the readers miss what the writers stored.
 */
private const val XMPP_ACCOUNT_IDENTIFIER = "XMPP_ACCOUNT_IDENTIFIER"
private const val XMPP_BARE_JID = "XMPP_BARE_JID"
private const val SIP_ACCOUNT_IDENTIFIER = "SIP_ACCOUNT_IDENTIFIER"

/**
 * Reads back the bundles that toBundle() writes: [fromBundle] an XMPP key, [fromBundleSip] a SIP
 * key. A missing bundle or entry gives null.
 */
object ChatParticipantBundler {
    @JvmStatic
    fun fromBundle(bundle: Bundle?): XmppChatParticipantKey? {
        bundle ?: return null
        return XmppChatParticipantKey.fromRawComponents(bundle.getString(XMPP_ACCOUNT_IDENTIFIER), bundle.getString(XMPP_BARE_JID))
    }

    @JvmStatic
    fun fromBundleSip(bundle: Bundle?): SipChatParticipantKey? {
        bundle ?: return null
        return SipChatParticipantKey.tryCreateFromString(bundle.getString(SIP_ACCOUNT_IDENTIFIER))
    }
}
