package com.lanvino.common.briaapi.handlers.call.dtos

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/**
 * One call: id, state (incoming, outgoing, active), the other party, whether it is held here,
 * whether it has video and when it started (epoch seconds).
 */
@Root(name = "call")
internal data class CallXml(
        @param:Element(name = "callId", required = true)
        @field:Element(name = "callId", required = true)
        var callId: Int,

        @param:Element(name = "state", required = true)
        @field:Element(name = "state", required = true)
        var state: String,

        @param:Element(name = "number", required = true)
        @field:Element(name = "number", required = true)
        var number: String,

        @param:Element(name = "displayName", required = false)
        @field:Element(name = "displayName", required = false)
        var displayName: String,

        @param:Element(name = "onHold", required = true)
        @field:Element(name = "onHold", required = true)
        var onHold: Boolean,

        @param:Element(name = "video", required = true)
        @field:Element(name = "video", required = true)
        var video: Boolean,

        @param:Element(name = "timeInitiated", required = true)
        @field:Element(name = "timeInitiated", required = true)
        var timeInitiated: Long
)
