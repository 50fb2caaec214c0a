package com.lanvino.common.briaapi.handlers.callhistory.dtos

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/** One call: its kind (missed, received, dialed), the other party, length in seconds, start in epoch seconds. */
@Root(name = "callHistory")
internal data class CallHistoryEntry(
        @param:Element(name = "type", required = true)
        @field:Element(name = "type", required = true)
        var type: String,

        @param:Element(name = "number", required = true)
        @field:Element(name = "number", required = true)
        var number: String,

        @param:Element(name = "displayName", required = false)
        @field:Element(name = "displayName", required = false)
        var displayName: String,

        @param:Element(name = "duration", required = true)
        @field:Element(name = "duration", required = true)
        var duration: Int,

        @param:Element(name = "timeInitiated", required = true)
        @field:Element(name = "timeInitiated", required = true)
        var timeInitiated: Long,

        @param:Element(name = "accountId", required = true)
        @field:Element(name = "accountId", required = true)
        var accountId: Int
)
