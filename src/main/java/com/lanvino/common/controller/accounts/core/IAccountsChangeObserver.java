package com.lanvino.common.controller.accounts.core;

/** Told after accounts were added, removed or changed, or the primary account changed. */
public interface IAccountsChangeObserver {
    void onAccountsChanged(AccountsChangeInfo changes);
}
