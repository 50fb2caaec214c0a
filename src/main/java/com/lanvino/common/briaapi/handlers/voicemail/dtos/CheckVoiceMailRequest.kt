/*
 * Describes the checkVoiceMail XML element, mapped with Simple XML; both children are required.
 */
package com.lanvino.common.briaapi.handlers.voicemail.dtos

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "checkVoiceMail")
internal data class CheckVoiceMailRequest(
        @param:Element(name = "accountId", required = true)
        @field:Element(name = "accountId", required = true)
        var accountId: Int,

        @param:Element(name = "suppressMainWindow", required = true)
        @field:Element(name = "suppressMainWindow", required = true)
        var suppressMainWindow: Boolean
)
