/*
 * Maps one voiceMail XML element that pairs an account's id and name with a count; all three
 * children are required, so input missing any of them fails to parse.
 */
package com.lanvino.common.briaapi.handlers.voicemail.dtos

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "voiceMail")
internal data class VoiceMail(
        @param:Element(name = "accountId", required = true)
        @field:Element(name = "accountId", required = true)
        var accountId: Int,

        @param:Element(name = "accountName", required = true)
        @field:Element(name = "accountName", required = true)
        var accountName: String,

        @param:Element(name = "count", required = true)
        @field:Element(name = "count", required = true)
        var count: Int
)
