package com.lanvino.common.briaapi.handlers.screenshare.dtos

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/** The screen-share session: the URL viewers open and its state. */
@Root(name = "session")
data class Session(
    @field:Element(name = "url", required = false)
    @param:Element(name = "url", required = false)
    var url: String = "",
    @field:Element(name = "state", required = true)
    @param:Element(name = "state", required = true)
    var state: StateType = StateType.inactive
)
