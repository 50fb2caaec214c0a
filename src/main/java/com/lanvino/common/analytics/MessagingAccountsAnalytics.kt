package com.lanvino.common.analytics

import android.os.Bundle

import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType

/**
 * Reports which kinds of messaging the enabled accounts offer: XMPP chat accounts, SIP accounts
 * with IM and presence, SIP accounts with SMS, and SMS web API accounts, each as a count.
 */
fun sendMessagingAccountsAnalytics(accounts: IAccounts) {
    val enabled = accounts.accounts.filter { it.isEnabled }
    val sip = enabled.filter { it.type == EAccountType.Sip }
    val params = Bundle().apply {
        putString("xmpp_accounts", enabled.count { it.type == EAccountType.Xmpp }.toString())
        putString("sip_im_accounts", sip.count { it.getBool(EAccountSetting.IsIMPresence) }.toString())
        putString("sip_sms_accounts", sip.count { it.getBool(EAccountSetting.IsSMS) }.toString())
        putString("sms_api_accounts", enabled.count { it.type == EAccountType.SmsApi }.toString())
    }
    Analytics.send("messaging_accounts", params)
}
