package com.lanvino.common.controller.presence

import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.controller.settings.branding.EAccountType

/**
 * Says whether the user may change the own presence status: presence must be on in the brand
 * (EnablePresence) and for the user (ImPresence), and an enabled account must carry presence (an
 * XMPP account, or a SIP account with IM and presence on). Read afresh on every call.
 */
class PresenceStatusChangeEnabledProvider(
    private val settings: ISettingsReader<ESetting>,
    private val accounts: IAccounts
) {
    val isEnabled: Boolean
        get() = settings.getBool(ESetting.EnablePresence) && settings.getBool(ESetting.ImPresence) &&
                accounts.getAccounts(IAccountsFilter {
                    it.isEnabled && (it.type == EAccountType.Xmpp ||
                            (it.type == EAccountType.Sip && it.getBool(EAccountSetting.IsIMPresence)))
                }).isNotEmpty()
}
