/*
 * Keeps IM presence on SIP accounts in line with the global ImPresence setting: when that setting
 * reads false, each SIP account that still has IsIMPresence on is updated to turn it off. The work
 * runs in a settings observer attached during construction, so only an instance has to exist.
 */
package com.lanvino.common.util

import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.Settings

import java.util.EnumSet

class AccountImPresenceSwitch(settings: Settings, accounts: IAccounts) {

    fun ensureStarted() {}

    private val settingsObserver = object : ISettingsObserver {
        override fun onSettingsChanged(changedSettings: Set<ESetting>) {
            if (!settings.getBool(ESetting.ImPresence)) {
                for (acc in accounts.getAccounts(AccountsFilter.SIP)) {
                    if (acc.getBool(EAccountSetting.IsIMPresence)) {
                        // switch IM presence off on the account's stored setting value
                        accounts.updateAccount(acc, acc.getData().transaction.set(EAccountSetting.IsIMPresence, false))
                    }
                }
            }
        }
    }

    /**
     * Must stay below the settingsObserver declaration, because Kotlin runs property initializers
     * and init blocks in source order, and placed earlier it would pass a not yet assigned
     * observer.
     */
    init {
        settings.attachWeakObserver(settingsObserver, EnumSet.of<ESetting>(ESetting.ImPresence))
    }
}
