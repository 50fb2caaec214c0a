package com.lanvino.common.controller.collaboration.rx.impl

import com.counterpath.sdk.SipVccsAccountApi
import com.counterpath.sdk.pb.VccsAccount
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.collaboration.rx.api.ConferenceEntityManager
import com.lanvino.common.controller.collaboration.rx.entities.CollabAccount
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader

/**
 * Makes conference accounts from the settings: the server of the conference link, and for the
 * user's own conference (the host conference link) the user's provisioning credentials, so the
 * service knows the user as its host. Others join as guests under their display name.
 */
class ConferenceEntityManagerImpl(
        private val settings: ISettingsReader<ESetting>,
        private val accounts: IAccounts
) : ConferenceEntityManager {

    override fun createCollabAccount(conferenceLink: String?): CollabAccount {
        val hostLink = settings.getStr(ESetting.CollabHostConferenceLink)
        val link = conferenceLink ?: hostLink
        val own = conferenceLink == null || conferenceLink.trimEnd('/').equals(hostLink.trimEnd('/'), ignoreCase = true)
        val cracked = SipVccsAccountApi().crackVCCSURL(link)
        val sdkSettings = VccsAccount.AccountSettings().apply {
            serverUrl = cracked.serverUrl
            webSocketUrl = cracked.webSocketUrl
            displayName = displayName(own)
            if (own) {
                userName = settings.getStr(ESetting.ProvisioningUsername)
                password = settings.getStr(ESetting.ProvisioningPassword)
            }
        }
        return CollabAccount(sdkSettings)
    }

    /** The primary account's display name, else the name last given as a guest. */
    private fun displayName(own: Boolean): String {
        val primary = accounts.primaryAccount?.getStr(EAccountSetting.DisplayName).orEmpty()
        val guestName = settings.getStr(ESetting.LastCollabGuestDisplayName)
        return if (own || guestName.isEmpty()) primary.ifEmpty { guestName } else guestName
    }

    /** The first registered XMPP account of the user's own (not a temporary one). */
    override fun getXmppChatAccount(): Account? =
            accounts.accounts.firstOrNull { !it.isTemporary && it.canPerformXmppOperations() }
}
