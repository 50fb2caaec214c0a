/*
 * Accepts SmsApi accounts with the SMS flag set, without checking isEnabled. isMenuSendSmsEnabled
 * uses it to test whether any such account exists.
 */
package com.lanvino.voip.ui.main.calllog

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType

internal object SmsApiAccountFilter : IAccountsFilter {

    override fun pass(it: Account): Boolean =
        it.type == EAccountType.SmsApi && it.getBool(EAccountSetting.IsSMS)
}
