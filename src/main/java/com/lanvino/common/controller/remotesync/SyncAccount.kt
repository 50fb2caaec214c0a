package com.lanvino.common.controller.remotesync

import com.lanvino.common.controller.accounts.core.AccountData
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType

/**
 * An account whose history is synced, by the address the sync server files it under, e.g.
 * "sip:alice@example.com".
 */
class SyncAccount(val type: EAccountType, val account: String) {

    /** The SIP account [data], whose call history is synced. */
    constructor(data: AccountData) : this(EAccountType.Sip,
            "sip:" + data.getStr(EAccountSetting.UserName) + "@" + data.getStr(EAccountSetting.Domain))

    override fun equals(other: Any?) = other is SyncAccount && other.type == type && other.account == account

    override fun hashCode() = 31 * type.hashCode() + account.hashCode()

    override fun toString() = "SyncAccount($type $account)"
}
