package com.lanvino.common.modules

import com.lanvino.common.controller.contacts.local.Contact

/**
 * Lambda that simply invokes [BriaGraph.getContactById] on the given [BriaGraph].
 */

class ContactByIdResolver internal constructor(private val contactsApi: BriaGraph) : (String) -> Contact? {
    /**
     * Looks up the id on every call through the BriaGraph held as contactsApi.
     */
    override fun invoke(s: String) = contactsApi.getContactById(s)
}
