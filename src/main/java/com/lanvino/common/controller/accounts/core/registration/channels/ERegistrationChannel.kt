package com.lanvino.common.controller.accounts.core.registration.channels

/** The ways an account registers: each account runs one registration channel per value it uses. */
enum class ERegistrationChannel {
    Sip,
    Xmpp,
    XmppProxy,
    RemoteSync,
    PublicPush,
    LegacyPush
}
