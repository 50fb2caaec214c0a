package com.lanvino.common.briaapi.handlers.call.dtos

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

/** <status type="call"> with one <call> child per call not ended yet (none when idle). */
@Root(name = "status")
internal data class CallStatusResponse(
        @param:ElementList(required = false, name = "call", inline = true)
        @field:ElementList(required = false, name = "call", inline = true)
        var calls: List<CallXml>
) {
    @field:Attribute(name = "type")
    private var type: String = "call"
}
