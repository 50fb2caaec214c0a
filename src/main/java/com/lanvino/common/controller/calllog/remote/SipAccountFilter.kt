/*
 * Accepts only SIP accounts that are not temporary; a temporary SIP account or an account of any
 * other type is rejected.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter
import com.lanvino.common.controller.settings.branding.EAccountType

internal object SipAccountFilter : IAccountsFilter {
    override fun pass(it: Account): Boolean {
        return it.type == EAccountType.Sip && !it.isTemporary
    }

}
