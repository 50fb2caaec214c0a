package com.lanvino.common.briaapi.handlers.callhistory.dtos

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/**
 * <status><type>callHistory</type><count>..</count><entryType>all|missed|received|dialed</entryType></status>;
 * count and entryType may be left out (ten entries of every kind).
 */
@Root(name = "status")
internal data class CallHistoryRequest(
        @param:Element(name = "type", required = false)
        @field:Element(name = "type", required = false)
        var type: String? = null,

        @param:Element(name = "count", required = false)
        @field:Element(name = "count", required = false)
        var count: Int = 10,

        @param:Element(name = "entryType", required = false)
        @field:Element(name = "entryType", required = false)
        var entryType: String = "all"
)
