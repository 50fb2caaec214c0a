/*
 * Defines the simple-xml shape of a screen-share status reply, wrapping one Session.
 */
package com.lanvino.common.briaapi.handlers.screenshare.dtos

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/** Written as <status type="screenShare"><session>...</session></status>. */
@Root(name = "status")
data class ScreenShareResponse(
    @field:Element(name = "session", required = true)
    @param:Element(name = "session", required = true)
    var session: Session
) {
    /**
     * This has no constructor parameter, so every instance writes type="screenShare".
     */
    @field:Attribute(name = "type")
    private var type: String = "screenShare"
}
