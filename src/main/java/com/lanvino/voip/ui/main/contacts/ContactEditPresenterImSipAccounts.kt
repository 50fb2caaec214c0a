/*
 * Account filter that passes only SIP accounts whose IsIMPresence setting is true; non-SIP
 * accounts and SIP accounts without that flag are rejected.
 */
package com.lanvino.voip.ui.main.contacts

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType

internal object ContactEditPresenterImSipAccounts : IAccountsFilter {
    override fun pass(account: Account): Boolean = account.type == EAccountType.Sip && account.getBool(EAccountSetting.IsIMPresence)
}
