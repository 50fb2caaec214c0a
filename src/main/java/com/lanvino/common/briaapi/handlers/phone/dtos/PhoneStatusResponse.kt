/*
 * Carries the phone status reply that Simple XML writes as a status element with a type attribute
 * and five required child elements: state, call, maxLines, accountStatus and accountFailureCode.
 */
package com.lanvino.common.briaapi.handlers.phone.dtos

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "status")
data class PhoneStatusResponse(
    @field:Element(name = "state", required = true)
    @param:Element(name = "state", required = true)
    var state: String = "",
    @field:Element(name = "call", required = true)
    @param:Element(name = "call", required = true)
    var call: String = "",
    @field:Element(name = "maxLines", required = true)
    @param:Element(name = "maxLines", required = true)
    var maxLines: Int = 0,
    @field:Element(name = "accountStatus", required = true)
    @param:Element(name = "accountStatus", required = true)
    var accountStatus: String = "",
    @field:Element(name = "accountFailureCode", required = true)
    @param:Element(name = "accountFailureCode", required = true)
    var accountFailureCode: Int = 0
) {
    /**
     * type is not a constructor parameter, so every instance serializes it as "phone".
     */
    @field:Attribute(name = "type")
    private var type: String = "phone"

}
