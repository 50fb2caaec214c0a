/*
 * Shutdown callback that releases a ContactsApiImpl by calling its destroy method.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.contacts.local.ContactsApiImpl

object ContactsApiDestroyer : (ContactsApiImpl) -> Unit {
    override fun invoke(it: ContactsApiImpl) {
        it.destroy()
    }
}
