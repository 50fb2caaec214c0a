package com.lanvino.common.briaapi.handlers.accounts.dtos

/** The account kinds a client may ask about, written in the XML as they are named here. */
enum class AccountType {
    sip,
    xmpp
}
