package com.lanvino.common.controller.accounts.core.filters

import com.lanvino.common.controller.accounts.core.Account

/** Joins filters: an account passes when it passes every one of them. */
object AndFilter {
    @JvmStatic
    fun get(vararg filters: IAccountsFilter): IAccountsFilter = IAccountsFilter { account: Account ->
        filters.all { it.pass(account) }
    }
}
