/*
 * Looks up a contact by its database id through the given BriaGraph and returns exactly what
 * getContactById returns, including null.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.contacts.local.Contact

class SipBuddiesContactLookup(private val graph: BriaGraph) : (String) -> Contact? {
    override fun invoke(contactDBid: String): Contact? {
        return graph.getContactById(contactDBid)
    }
}
