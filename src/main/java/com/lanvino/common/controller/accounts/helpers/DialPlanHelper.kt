package com.lanvino.common.controller.accounts.helpers

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.settings.EAccountSetting

object DialPlanHelper {
    /**
     * The number with the account's dial plan (EAccountSetting.ProvisioningDialPlan) applied;
     * the number unchanged when the account has no plan or no rule matches it.
     */
    @JvmStatic
    fun applyDialPlan(number: String, account: Account): String {
        val plan = account.getStr(EAccountSetting.ProvisioningDialPlan)
        if (plan.isNullOrEmpty()) return number
        val result = ProvisioningDialPlan(plan).apply(number)
        return if (result.hasValue) result.value.number else number
    }
}
