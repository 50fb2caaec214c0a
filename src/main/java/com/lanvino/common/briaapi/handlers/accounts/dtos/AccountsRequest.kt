/*
 * Request body for /status/account: a status root element whose required accountType element
 * selects SIP or XMPP. The optional type element may be absent, in which case it stays null.
 */
package com.lanvino.common.briaapi.handlers.accounts.dtos

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "status")
internal data class AccountsRequest(
    @field:Element(name = "type", required = false) @param:Element(name = "type", required = false) private var type: String? = null,
    @field:Element(name = "accountType", required = true) @param:Element(name = "accountType", required = true) val accountType: AccountType
)
