package com.lanvino.common.briaapi.handlers.audiodevices.dtos

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/** <audioProperties> with any of mute, output and volume (percent); what is left out stays as it is. */
@Root(name = "audioProperties")
internal data class AudioPropertiesRequest(
        @param:Element(name = "mute", required = false)
        @field:Element(name = "mute", required = false)
        var mute: Boolean? = null,

        @param:Element(name = "output", required = false)
        @field:Element(name = "output", required = false)
        var output: String? = null,

        @param:Element(name = "volume", required = false)
        @field:Element(name = "volume", required = false)
        var volume: Int? = null
)
