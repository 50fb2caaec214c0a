package com.lanvino.common.modules

import com.lanvino.common.controller.contacts.local.data.ContactsDB

/** Lets ContactsApiImpl reach the contacts database through BriaGraph when it needs it. */
object ContactsApiSupplier : () -> ContactsDB {
    override fun invoke(): ContactsDB = BriaGraph.contactsDB
}
