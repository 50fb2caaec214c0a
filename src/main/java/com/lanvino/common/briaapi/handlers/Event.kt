/*
 * Simple XML payload for status-change notifications: an event element whose type attribute names
 * what changed.
 */
package com.lanvino.common.briaapi.handlers

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Root

@Root(name = "event")
internal data class Event(@field:Attribute(name = "type") @param:Attribute(name = "type") var type: String)
