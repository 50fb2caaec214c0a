/*
 * Function object that tears down an LdapModule by calling its destroy method.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.contacts.ldap.LdapModule

object LdapModuleDestroyer : (LdapModule) -> Unit {
    override fun invoke(it: LdapModule) {
        it.destroy()
    }
}
