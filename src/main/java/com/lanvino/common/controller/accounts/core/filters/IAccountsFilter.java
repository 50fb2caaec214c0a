package com.lanvino.common.controller.accounts.core.filters;

import com.lanvino.common.controller.accounts.core.Account;

/** Picks accounts: pass() says whether the account belongs to the selection. */
public interface IAccountsFilter {
    boolean pass(Account account);
}
