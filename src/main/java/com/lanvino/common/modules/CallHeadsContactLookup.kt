/*
 * Looks up a Contact by number and name, either of which may be null, by handing both to
 * BriaGraph.findContactByNumberAndName; the result may be null.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.contacts.local.Contact

object CallHeadsContactLookup : (String?, String?) -> Contact? {
    override fun invoke(number: String?, name: String?) =
            BriaGraph.findContactByNumberAndName(number, name)
}
