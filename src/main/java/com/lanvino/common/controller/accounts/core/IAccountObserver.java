package com.lanvino.common.controller.accounts.core;

import com.lanvino.common.controller.settings.EAccountSetting;

import java.util.Set;

/**
 * A state observer that is also told, before the account is changed, that an update of the given
 * settings was asked for.
 */
public interface IAccountObserver extends IAccountsStateObserver {
    void onUpdateRequested(Account account, Set<EAccountSetting> changedSettings);
}
