package com.lanvino.common.briaapi.handlers.contacts.dtos

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

/** <status type="presence">: the user's own status and note, and the statuses that may be set. */
@Root(name = "status")
internal data class PresenceResponse(
        @param:Element(name = "presence", required = true)
        @field:Element(name = "presence", required = true)
        var presence: String,

        @param:Element(name = "note", required = false)
        @field:Element(name = "note", required = false)
        var note: String,

        @param:ElementList(name = "allowed", entry = "status", required = false)
        @field:ElementList(name = "allowed", entry = "status", required = false)
        var allowed: List<String>
) {
    @field:Attribute(name = "type")
    private var type: String = "presence"
}
