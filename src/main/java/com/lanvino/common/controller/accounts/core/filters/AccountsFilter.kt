package com.lanvino.common.controller.accounts.core.filters

import com.counterpath.sdk.SipAccount
import com.counterpath.sdk.XmppAccount
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType

/**
 * The account selections the app uses. "ACTIVE" means enabled and registered, "ENABLED" only
 * enabled. The parametrised ones are made by the functions of the same name.
 */
sealed class AccountsFilter : IAccountsFilter {

    private class Rule(private val rule: (Account) -> Boolean) : AccountsFilter() {
        override fun pass(account: Account): Boolean = rule(account)
    }

    companion object {
        private fun isImCapable(a: Account) =
            a.type == EAccountType.Xmpp || (a.type == EAccountType.Sip && a.getBool(EAccountSetting.IsIMPresence))

        private fun isSmsCapable(a: Account) =
            a.type == EAccountType.SmsApi || (a.type == EAccountType.Sip && a.getBool(EAccountSetting.IsSMS))

        private fun pushState(a: Account): ERegistrationState? =
            (a.getChannelState(ERegistrationChannel.PublicPush) ?: a.getChannelState(ERegistrationChannel.LegacyPush))?.state

        @JvmField val ALL: AccountsFilter = Rule { true }
        @JvmField val SIP: AccountsFilter = Rule { it.type == EAccountType.Sip }
        @JvmField val XMPP: AccountsFilter = Rule { it.type == EAccountType.Xmpp }
        @JvmField val ENABLED_SIP: AccountsFilter = Rule { it.type == EAccountType.Sip && it.isEnabled }
        @JvmField val ACTIVE_SIP: AccountsFilter = Rule { it.type == EAccountType.Sip && it.isActive }
        @JvmField val ACTIVE_XMPP: AccountsFilter = Rule { it.type == EAccountType.Xmpp && it.isActive }
        @JvmField val ACTIVE_IM: AccountsFilter = Rule { it.isActive && isImCapable(it) }
        @JvmField val ACTIVE_IM_NO_HARDWIRED: AccountsFilter =
            Rule { it.isActive && isImCapable(it) && !it.getBool(EAccountSetting.Hardwired) }
        @JvmField val ACTIVE_SMS: AccountsFilter = Rule { it.isActive && isSmsCapable(it) }

        /** Enabled SIP accounts using push whose push channel is registered. */
        @JvmField val SIP_ACTIVE_PUSH: AccountsFilter = Rule {
            it.type == EAccountType.Sip && it.isEnabled && it.getBool(EAccountSetting.UsePushNotifications) &&
                    pushState(it) == ERegistrationState.Registered
        }

        /** Enabled SIP accounts using push whose push channel failed. */
        @JvmField val SIP_FAILED_PUSH: AccountsFilter = Rule {
            it.type == EAccountType.Sip && it.isEnabled && it.getBool(EAccountSetting.UsePushNotifications) &&
                    pushState(it) == ERegistrationState.RegistrationFailed
        }

        /** The active account of the type whose user@domain is accountName (case ignored). */
        @JvmStatic
        fun USER_AT_DOMAIN(accountName: String?, accountType: EAccountType?): AccountsFilter = Rule {
            it.isActive && ALL_USER_AT_DOMAIN(accountName, accountType).pass(it)
        }

        /** Any account, active or not, of the type whose user@domain is accountName. */
        @JvmStatic
        fun ALL_USER_AT_DOMAIN(accountName: String?, accountType: EAccountType?): AccountsFilter = Rule {
            accountName != null && it.type == accountType && it.getUserAtDomain().equals(accountName, ignoreCase = true)
        }

        /** The account of the type with this user name and domain. */
        @JvmStatic
        fun USER_AND_DOMAIN(userName: String?, domain: String?, accountType: EAccountType?): AccountsFilter = Rule {
            it.type == accountType && it.getStr(EAccountSetting.UserName).equals(userName, ignoreCase = true) &&
                    it.getStr(EAccountSetting.Domain).equals(domain, ignoreCase = true)
        }

        /** Accounts whose domain is this one (case ignored). */
        @JvmStatic
        fun DOMAIN(domain: String?): AccountsFilter = Rule {
            domain != null && it.getStr(EAccountSetting.Domain).equals(domain, ignoreCase = true)
        }

        /** The account that owns this SDK SIP account. */
        @JvmStatic
        fun FROM_SDK_SIP_ACCOUNT(sdkAccount: SipAccount?): AccountsFilter = Rule {
            sdkAccount != null && it.sdkSipAccount == sdkAccount
        }

        /** The account that owns this SDK XMPP account. */
        @JvmStatic
        fun FROM_SDK_XMPP_ACCOUNT(sdkAccount: XmppAccount?): AccountsFilter = Rule {
            sdkAccount != null && it.sdkXmppAccount == sdkAccount
        }
    }
}
