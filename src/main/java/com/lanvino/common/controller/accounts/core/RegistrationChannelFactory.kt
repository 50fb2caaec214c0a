package com.lanvino.common.controller.accounts.core

import android.content.Context
import com.lanvino.common.controller.accounts.core.registration.channels.AbstractRegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelObserver
import com.lanvino.common.controller.accounts.core.registration.channels.sip.SipRegistrationChannelImpl
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.network.NetworkModule
import com.lanvino.common.sdkwrapper.SipStackManager
import com.lanvino.common.util.BrandedStrings

/**
 * The channels of an account: a SIP account registers through the SIP stack (got only when the
 * first channel is built); every other channel comes from [moreChannels], each maker answering
 * null for accounts it does not serve (XMPP, remote sync, push...).
 */
class RegistrationChannelFactory(
    private val context: Context,
    private val sipStack: () -> SipStackManager,
    private val settings: ISettingsReader<ESetting>,
    private val networkModule: NetworkModule,
    private val brandedStrings: BrandedStrings,
    private val moreChannels: List<(AccountData, IRegistrationChannelObserver) -> AbstractRegistrationChannel?> = emptyList()
) : IRegistrationChannelFactory {

    override fun createChannels(accountData: AccountData, observer: IRegistrationChannelObserver): List<AbstractRegistrationChannel> {
        val channels = ArrayList<AbstractRegistrationChannel>()
        if (accountData.type == EAccountType.Sip) {
            channels.add(SipRegistrationChannelImpl(context, sipStack(), accountData, observer, accountData.identifier,
                settings, networkModule, brandedStrings))
        }
        moreChannels.mapNotNullTo(channels) { it(accountData, observer) }
        return channels
    }
}
