/*
 * Builds an LdapModule only while the FeatureLdap setting is on, from the graph's settings and
 * network module, and registers it so LdapModuleDestroyer runs on it at shutdown.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.contacts.ldap.LdapModule
import com.lanvino.common.controller.settings.ESetting

object LdapModuleProvider : () -> LdapModule? {
    override fun invoke(): LdapModule? {
        return if (BriaGraph.settings.getBool(ESetting.FeatureLdap)) {
            BriaGraph.registerForShutdown(
                LdapModule(BriaGraph.settings, BriaGraph.networkModule),
                LdapModuleDestroyer,
            )
        } else {
            // With the feature off, callers get null and nothing is registered for shutdown.
            null
        }
    }
}
