package com.lanvino.common.briaapi.handlers.callhistory.dtos

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

/** <status type="callHistory"> with one <callHistory> child per call, newest first. */
@Root(name = "status")
internal data class CallHistoryResponse(
        @param:ElementList(required = false, name = "callHistory", inline = true)
        @field:ElementList(required = false, name = "callHistory", inline = true)
        var entries: List<CallHistoryEntry>
) {
    @field:Attribute(name = "type")
    private var type: String = "callHistory"
}
