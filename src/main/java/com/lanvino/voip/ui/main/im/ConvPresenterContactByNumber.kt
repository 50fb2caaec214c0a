/*
 * Wraps BriaGraph.findContactByNumber as a (String?) -> Contact? function, so a nullable number
 * resolves to a contact.
 */
package com.lanvino.voip.ui.main.im

import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.modules.BriaGraph

internal class ConvPresenterContactByNumber(private val graph: BriaGraph) : (String?) -> Contact? {

	override fun invoke(number: String?): Contact? {
		return graph.findContactByNumber(number)
	}
}
