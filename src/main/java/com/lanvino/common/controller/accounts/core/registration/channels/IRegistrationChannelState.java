package com.lanvino.common.controller.accounts.core.registration.channels;

import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;

/**
 * The state of one registration channel. Each channel has its own enum implementing this; every
 * value says which account-wide registration state it amounts to.
 */
public interface IRegistrationChannelState {
    ERegistrationState getState();
}
