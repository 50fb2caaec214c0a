/*
 * Accepts only enabled SmsApi accounts with the SMS flag set. onMenuSendSms takes the first such
 * account when the SMS API feature is on.
 */
package com.lanvino.voip.ui.main.calllog

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType

internal object SendSmsAccountFilter : IAccountsFilter {

    override fun pass(it: Account): Boolean =
        it.isEnabled && it.type == EAccountType.SmsApi && it.getBool(EAccountSetting.IsSMS)
}
