/*
 * Wraps voiceMail entries in a status element; inline places each entry directly under status,
 * with no enclosing list element.
 */
package com.lanvino.common.briaapi.handlers.voicemail.dtos

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

@Root(name = "status")
internal data class VoiceMailResponse(
        @param:ElementList(required = true, name = "voiceMail", inline = true)
        @field:ElementList(required = true, name = "voiceMail", inline = true)
        var voiceMail : List<VoiceMail>
){
    /**
     * Set outside the constructor, so every instance starts with voiceMail.
     */
    @field:Attribute(name = "type")
    private var type: String = "voiceMail"
}
