package com.lanvino.common.controller.accounts.core

import com.lanvino.common.controller.accounts.core.registration.channels.AbstractRegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelObserver

/** Builds the registration channels an account of its type and settings needs. */
interface IRegistrationChannelFactory {
    fun createChannels(accountData: AccountData, observer: IRegistrationChannelObserver): List<AbstractRegistrationChannel>
}
