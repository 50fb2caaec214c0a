package com.lanvino.common.controller.accounts.core.registration.channels;

import com.lanvino.common.controller.accounts.core.IAccountError;

/** An error reported by a registration channel, with the channel and its numeric code. */
public interface IRegistrationChannelError extends IAccountError {
    ERegistrationChannel getChannel();

    int getCode();
}
