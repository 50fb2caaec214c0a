package com.lanvino.common.briaapi.handlers.instantmessages.dtos

import com.lanvino.common.briaapi.handlers.accounts.dtos.AccountType
import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/** <im><type>sip|xmpp</type><address>user@domain</address></im>: whom to open a chat with. */
@Root(name = "im")
internal data class ImRequest(
        @param:Element(name = "type", required = true)
        @field:Element(name = "type", required = true)
        var type: AccountType,

        @param:Element(name = "address", required = true)
        @field:Element(name = "address", required = true)
        var address: String
)
