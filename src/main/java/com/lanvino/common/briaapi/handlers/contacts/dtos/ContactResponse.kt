package com.lanvino.common.briaapi.handlers.contacts.dtos

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

/**
 * <status type="contact"><contactId/><displayName/><number/>...<presence/><note/></status>;
 * presence is Unknown for a contact that is not a buddy.
 */
@Root(name = "status")
internal data class ContactResponse(
        @param:Element(name = "contactId", required = true)
        @field:Element(name = "contactId", required = true)
        var contactId: String,

        @param:Element(name = "displayName", required = false)
        @field:Element(name = "displayName", required = false)
        var displayName: String,

        @param:ElementList(name = "number", inline = true, required = false)
        @field:ElementList(name = "number", inline = true, required = false)
        var numbers: List<String>,

        @param:Element(name = "presence", required = true)
        @field:Element(name = "presence", required = true)
        var presence: String,

        @param:Element(name = "note", required = false)
        @field:Element(name = "note", required = false)
        var note: String
) {
    @field:Attribute(name = "type")
    private var type: String = "contact"
}
