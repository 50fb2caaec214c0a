package com.lanvino.common.briaapi.handlers.call.dtos

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/** <dial type="audio|video"><number>..</number><displayName>..</displayName></dial>; type defaults to audio. */
@Root(name = "dial")
internal data class DialRequest(
        @param:Attribute(name = "type", required = false)
        @field:Attribute(name = "type", required = false)
        var type: String = "audio",

        @param:Element(name = "number", required = true)
        @field:Element(name = "number", required = true)
        var number: String,

        @param:Element(name = "displayName", required = false)
        @field:Element(name = "displayName", required = false)
        var displayName: String? = null
)
