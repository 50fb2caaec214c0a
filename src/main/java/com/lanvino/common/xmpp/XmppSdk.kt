package com.lanvino.common.xmpp

import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.XmppRoster
import com.counterpath.sdk.XmppVCard

/**
 * The SDK objects of one XMPP account as they were when an event was handed on; any of them is
 * null when the account has none (yet, or any more).
 */
data class XmppSdk(val xmppAccount: XmppAccount?, val xmppRoster: XmppRoster?, val xmppVCard: XmppVCard?)
