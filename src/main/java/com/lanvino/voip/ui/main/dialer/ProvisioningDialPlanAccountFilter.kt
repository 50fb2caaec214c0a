/*
 * Accepts an account when it is SIP, has a provisioning dial plan and is enabled, checking in that
 * order and stopping at the first failure.
 */
package com.lanvino.voip.ui.main.dialer

import android.text.TextUtils

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType

/**
 * Passes enabled SIP accounts that have a provisioning dial plan set.
 */
object ProvisioningDialPlanAccountFilter : IAccountsFilter {
    override fun pass(account: Account): Boolean {
        // TextUtils.isEmpty fails both a null and an empty dial plan.
        return account.type == EAccountType.Sip
                && !TextUtils.isEmpty(account.getStr(EAccountSetting.ProvisioningDialPlan))
                && account.isEnabled
    }
}
