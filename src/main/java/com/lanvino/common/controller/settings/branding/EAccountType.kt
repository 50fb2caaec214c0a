package com.lanvino.common.controller.settings.branding

/** The kinds of account: SIP (calls, SIP messaging), XMPP (chat and presence), SMS through a web API. */
enum class EAccountType {
    Sip,
    Xmpp,
    SmsApi
}
