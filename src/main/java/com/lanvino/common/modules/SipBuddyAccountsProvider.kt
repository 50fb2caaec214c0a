/*
 * Builds a new SipBuddyAccounts on each call from BriaGraph's accounts and its settings read as an
 * ESetting reader, without registering it for shutdown.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.contacts.buddy.SipBuddyAccounts
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader

object SipBuddyAccountsProvider : () -> SipBuddyAccounts {
    override fun invoke(): SipBuddyAccounts {
        return SipBuddyAccounts(
            BriaGraph.settings as ISettingsReader<ESetting>,
            BriaGraph.accounts
        )
    }
}
