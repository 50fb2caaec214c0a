package com.lanvino.common.briaapi.handlers.system.dtos

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/**
 * <status type="system">: whether the app is in the foreground or background, how many accounts
 * are registered and how many calls are going on.
 */
@Root(name = "status")
internal data class SystemStatusResponse(
        @param:Element(name = "appState", required = true)
        @field:Element(name = "appState", required = true)
        var appState: String,

        @param:Element(name = "registeredAccounts", required = true)
        @field:Element(name = "registeredAccounts", required = true)
        var registeredAccounts: Int,

        @param:Element(name = "activeCalls", required = true)
        @field:Element(name = "activeCalls", required = true)
        var activeCalls: Int
) {
    @field:Attribute(name = "type")
    private var type: String = "system"
}
