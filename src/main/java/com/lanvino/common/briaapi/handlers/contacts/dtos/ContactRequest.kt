package com.lanvino.common.briaapi.handlers.contacts.dtos

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/** <status><type>contact</type> with the <number> or the <contactId> of the contact to look up. */
@Root(name = "status")
internal data class ContactRequest(
        @param:Element(name = "type", required = false)
        @field:Element(name = "type", required = false)
        var type: String? = null,

        @param:Element(name = "number", required = false)
        @field:Element(name = "number", required = false)
        var number: String? = null,

        @param:Element(name = "contactId", required = false)
        @field:Element(name = "contactId", required = false)
        var contactId: String? = null
)
