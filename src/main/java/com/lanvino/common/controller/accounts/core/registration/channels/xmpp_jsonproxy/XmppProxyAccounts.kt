package com.lanvino.common.controller.accounts.core.registration.channels.xmpp_jsonproxy

/**
 * The accounts registered through the XMPP JSON proxy channel (ERegistrationChannel.XmppProxy).
 *
 * The graph only builds it, with no arguments; no caller asks anything of it, so it has no
 * members yet.
 */
class XmppProxyAccounts
