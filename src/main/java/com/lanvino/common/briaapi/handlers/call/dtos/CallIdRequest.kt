package com.lanvino.common.briaapi.handlers.call.dtos

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/** <endCall><callId>..</callId></endCall>: the call to hang up, an id from /status/call. */
@Root(name = "endCall")
internal data class CallIdRequest(
        @param:Element(name = "callId", required = true)
        @field:Element(name = "callId", required = true)
        var callId: Int
)
