package com.lanvino.common.controller.ssm

import android.content.Context
import android.net.Uri

import com.lanvino.common.controller.accounts.core.AccountsChangeInfo
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsChangeObserver
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.network.INetworkObserver
import com.lanvino.common.util.IObservable

import java.util.EnumSet

/**
 * The announcements (SSM) page that Settings opens in a web view.
 *
 * The page lives on the server named by ESetting.SsmServerUrl (empty until provisioned: then
 * there is no link). The link asks for the announcements of the primary account's user@domain,
 * passed as the "user" query parameter. It is kept current as the setting or the accounts change,
 * until [destroy].
 *
 * context and networkModule are taken as SsmControllerProvider builds the controller; nothing in
 * the callers says what the controller asks of them, so they are not read.
 */
class SsmController(
    @Suppress("UNUSED_PARAMETER") context: Context,
    private val settings: Settings,
    private val accounts: IAccounts,
    @Suppress("UNUSED_PARAMETER") networkModule: IObservable<INetworkObserver>
) {
    @Volatile
    private var link: String = buildLink()

    // Settings holds its observers weakly: this field keeps the observer alive.
    private val settingsObserver = ISettingsObserver { link = buildLink() }
    private val accountsObserver = IAccountsChangeObserver { _: AccountsChangeInfo -> link = buildLink() }

    init {
        settings.attachWeakObserver(settingsObserver, EnumSet.of(ESetting.SsmServerUrl))
        accounts.attachChangeObserver(accountsObserver)
    }

    /** The announcements page for the primary account; empty when no SSM server is set. */
    val ssmLink: String
        get() = link

    /** Stops following the setting and the accounts; called once at shutdown. */
    fun destroy() {
        settings.detachObserver(settingsObserver)
        accounts.detachChangeObserver(accountsObserver)
    }

    private fun buildLink(): String {
        val server = settings.getStr(ESetting.SsmServerUrl).trim()
        if (server.isEmpty()) return ""
        val user = accounts.primaryAccount?.userAtDomain
        if (user.isNullOrEmpty()) return server
        return Uri.parse(server).buildUpon().appendQueryParameter("user", user).build().toString()
    }
}
