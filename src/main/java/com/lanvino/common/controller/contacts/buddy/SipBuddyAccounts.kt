/*
 * Looks up the account that serves IM and presence for a given SIP server. It returns missing at
 * once when either the FeatureImps or the ImPresence global setting is off. Otherwise it asks the
 * accounts store for an account that passes the filter below.
 */
package com.lanvino.common.controller.contacts.buddy

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.im.Server
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.util.Optional

class SipBuddyAccounts(
    private val settings: ISettingsReader<ESetting>,
    private val accounts: IAccounts
) {
    fun findRegisteredAccountForServer(server: Server): Optional<Account> {
        if (!settings.getBool(ESetting.FeatureImps)) return Optional.missing()
        if (!settings.getBool(ESetting.ImPresence)) return Optional.missing()
        return Optional.fromNullable(accounts.getAccount(object : IAccountsFilter {
            override fun pass(it: Account): Boolean {
                // An account passes only if it is a SIP account, has IM presence enabled, is
                // currently registered, and its domain setting parses to a Server equal to the
                // given one.
                return it.type == EAccountType.Sip && it.getBool(EAccountSetting.IsIMPresence) && Server.tryCreateFromString(it.getStr(EAccountSetting.Domain)) == server && it.state == ERegistrationState.Registered
            }
        }))
    }
}
