package com.lanvino.common.teams

import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.settings.EAccountSetting

/**
 * Teams: the buddies of a hardwired XMPP account (its roster is set by the provider, so they
 * cannot be edited or removed and show without their domain).
 */
class TeamsModule(private val accounts: IAccounts) {

    /** Only XMPP buddies can be team buddies; any other buddy is not. */
    fun isBuddyFromTeam(buddy: Buddy?): Boolean {
        val key = (buddy as? XmppBuddy)?.key ?: return false
        return accounts.getAccount(key.accountIdentifier)?.getBool(EAccountSetting.Hardwired) == true
    }
}
