package com.lanvino.common.controller.accounts.core;

import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;

/** Told on the main thread when an account's registration state or a channel state changes. */
public interface IAccountsStateObserver {
    void onStateChanged(Account account, ERegistrationState state);

    void onChannelStateChanged(Account account, AbstractRegistrationManager.RegistrationChannelId channel,
                               IRegistrationChannelState state);
}
