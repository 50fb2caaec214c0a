package com.lanvino.voip.ui.main.accounts

import androidx.annotation.DrawableRes
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.sip.ESipRegistrationState
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.voip.R

/**
 * The status icons of an account in the account lists: one for its registration, one for its
 * push channel.
 */
class AccountIcons {

    /**
     * The registration icon: disabled, registering, registered (outgoing only when the SIP channel
     * registered for outbound calls alone) or failed.
     */
    @DrawableRes
    fun getAccountIcon(account: Account): Int {
        if (!account.isEnabled) {
            return R.drawable.account_status_disabled
        }
        val channel = mainChannel(account) ?: return R.drawable.account_status_disabled
        val channelState = account.getChannelState(channel)
        return when (channelState.state) {
            ERegistrationState.Registering -> R.drawable.account_status_trying_to_register
            ERegistrationState.Registered ->
                if (channelState === ESipRegistrationState.RegisteredOutboundOnly) R.drawable.account_status_registred_outgoing
                else R.drawable.account_status_registred
            ERegistrationState.RegistrationFailed -> R.drawable.account_status_registration_failed
            else -> R.drawable.account_status_disabled
        }
    }

    /**
     * The push icon of an enabled account that uses push notifications: registered, or error when
     * its push channel (the public one, else the legacy one) failed. An account that does not use
     * push gets the "push off" icon when [showWhenNotUsed], else no icon.
     */
    @DrawableRes
    fun getPushIcon(account: Account, showWhenNotUsed: Boolean): Int {
        if (!account.isEnabled || !account.getBool(EAccountSetting.UsePushNotifications)) {
            return if (showWhenNotUsed) R.drawable.account_status_disabled_push else R.drawable.transparent
        }
        val pushChannel = when {
            account.channelExists(ERegistrationChannel.PublicPush) -> ERegistrationChannel.PublicPush
            account.channelExists(ERegistrationChannel.LegacyPush) -> ERegistrationChannel.LegacyPush
            else -> null
        }
        val failed = pushChannel != null && account.getChannelState(pushChannel).state == ERegistrationState.RegistrationFailed
        return if (failed) R.drawable.account_status_error_push else R.drawable.account_status_registred_push
    }

    private fun mainChannel(account: Account): ERegistrationChannel? = when {
        account.channelExists(ERegistrationChannel.Sip) -> ERegistrationChannel.Sip
        account.channelExists(ERegistrationChannel.Xmpp) -> ERegistrationChannel.Xmpp
        else -> null
    }
}
