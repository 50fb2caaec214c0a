package com.lanvino.common.briaapi.handlers.contacts.dtos

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/** <presence><status>Available</status><note>..</note></presence>: the user's own presence to set. */
@Root(name = "presence")
internal data class PresenceXml(
        @param:Element(name = "status", required = true)
        @field:Element(name = "status", required = true)
        var status: String,

        @param:Element(name = "note", required = false)
        @field:Element(name = "note", required = false)
        var note: String? = null
)
