/*
 * Response body for /status/account. Simple XML writes it as a status element with the type
 * attribute "account" and one account element per AccountXml, placed inline with no wrapping list
 * element.
 */
package com.lanvino.common.briaapi.handlers.accounts.dtos

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

@Root(name = "status")
internal data class AccountsResponse(
    @field:ElementList(entry = "account", inline = true) @param:ElementList(entry = "account", inline = true) var accounts: List<AccountXml> = emptyList()
) {
    /**
     * This value is not a constructor parameter, so every serialized instance carries "account".
     */
    @field:Attribute(name = "type")
    private var type: String = "account"

    /**
     * Holds one account entry. All five child elements are required, and type is written as the
     * AccountType constant's name.
     */
    data class AccountXml(
        @field:Element(name = "accountName", required = true) @param:Element(name = "accountName", required = true) var accountName: String = "",
        @field:Element(name = "accountId", required = true) @param:Element(name = "accountId", required = true) var accountId: String = "",
        @field:Element(name = "type", required = true) @param:Element(name = "type", required = true) var type: AccountType,
        @field:Element(name = "enabled", required = true) @param:Element(name = "enabled", required = true) var enabled: Boolean,
        @field:Element(name = "registered", required = true) @param:Element(name = "registered", required = true) var registered: Boolean
    )
}
