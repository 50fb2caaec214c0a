package com.lanvino.common.briaapi.handlers.audiodevices.dtos

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/**
 * <status type="audioProperties">: whether the microphone is muted, where the sound goes
 * (earpiece, speaker, headset, bluetooth) and the call volume in percent.
 */
@Root(name = "status")
internal data class AudioPropertiesResponse(
        @param:Element(name = "mute", required = true)
        @field:Element(name = "mute", required = true)
        var mute: Boolean,

        @param:Element(name = "output", required = true)
        @field:Element(name = "output", required = true)
        var output: String,

        @param:Element(name = "volume", required = true)
        @field:Element(name = "volume", required = true)
        var volume: Int
) {
    @field:Attribute(name = "type")
    private var type: String = "audioProperties"
}
