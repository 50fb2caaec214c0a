package com.lanvino.common.controller.accounts.core.registration.channels

import com.counterpath.sdk.pb.Account
import com.counterpath.sdk.pb.Xmpp
import com.lanvino.common.controller.accounts.core.AccountData
import com.lanvino.common.controller.settings.EAccountSetting

/** Turns an account's EAccountSetting values into the SDK's account settings. */
object ChannelUtils {

    /**
     * The XMPP settings of [data]. OutProxy may be "host" or "host:port"; without a port the SDK
     * finds the server itself (port 0). The IP version is the account's choice for the network in
     * use: IpVersionTypeWifi on Wi-Fi, IpVersionTypeMobile otherwise.
     */
    @JvmStatic
    fun mapXmppAccountSettings(data: AccountData, isWifiConnected: Boolean): Xmpp.XmppAccountSettings {
        val settings = Xmpp.XmppAccountSettings()
        settings.username = data.getStr(EAccountSetting.UserName).trim()
        settings.domain = data.getStr(EAccountSetting.Domain).trim()
        settings.password = data.getStr(EAccountSetting.Password)
        settings.resource = data.getStr(EAccountSetting.XmppResource)
        val (proxy, port) = splitHostPort(data.getStr(EAccountSetting.OutProxy))
        settings.proxy = proxy
        settings.port = port
        settings.ipVersion = data.getInt(if (isWifiConnected) EAccountSetting.IpVersionTypeWifi else EAccountSetting.IpVersionTypeMobile)
        return settings
    }

    /** The SIP settings of [data]: user, domain, password and the name shown to callees. */
    @JvmStatic
    fun mapSipAccountSettings(data: AccountData): Account.AccountSettings {
        val settings = Account.AccountSettings()
        settings.username = data.getStr(EAccountSetting.UserName).trim()
        settings.domain = data.getStr(EAccountSetting.Domain).trim()
        settings.password = data.getStr(EAccountSetting.Password)
        settings.displayName = data.getStr(EAccountSetting.DisplayName)
        return settings
    }

    /** "host:port" into its parts; a missing or unreadable port is 0. */
    private fun splitHostPort(value: String): Pair<String, Int> {
        val text = value.trim()
        val colon = text.lastIndexOf(':')
        if (colon <= 0 || text.indexOf(']') > colon) return text to 0
        val port = text.substring(colon + 1).toIntOrNull() ?: return text to 0
        return text.substring(0, colon) to port
    }
}
