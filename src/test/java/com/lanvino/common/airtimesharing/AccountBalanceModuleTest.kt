package com.lanvino.common.airtimesharing

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.AccountTemplate
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.servers.BalanceServerStandIn
import javax.net.ssl.HttpsURLConnection

/** The account balance of the app's module, from the balance server's stand-in on the loopback, over HTTPS. */
@RunWith(RobolectricTestRunner::class)
class AccountBalanceModuleTest {
    private val server = BalanceServerStandIn()
    private val systemTls = HttpsURLConnection.getDefaultSSLSocketFactory().also {
        HttpsURLConnection.setDefaultSSLSocketFactory(server.clientTls.socketFactory)
    }

    @After
    fun tearDown() {
        HttpsURLConnection.setDefaultSSLSocketFactory(systemTls)
        server.stop()
    }

    @Test
    fun balanceOfTheAccountUserIsParsedForTheDialerAndBadAnswersFail() {
        fun account(user: String) = BriaGraph.accounts.createAccount(AccountTemplate(user, BriaGraph.settings.accountTemplatesProvider.getGenericTemplate(EAccountType.Sip)).apply {
            set(EAccountSetting.UserName, user)
            set(EAccountSetting.Domain, "balance.test")
            set(EAccountSetting.AccountBalanceUrl, server.url)
        }).account!!
        val module = BriaGraph.accountBalanceModule
        val alice = account("alice")
        fun fetch(account: Account = alice) = module.getAirTimeSharingObservable(account).blockingGet()!!

        server.keep("alice", "<balance><currency>USD</currency><amount>12.50</amount><minutes>42</minutes></balance>")
        val balance = fetch()
        assertEquals("  -  12.50 USD", module.getFormattedPoints(balance.amount, balance.currency))
        assertEquals("42", balance.time)

        // An answer that is not XML and a refusal (no balance for the user) both fail, so the
        // dialer shows its error text.
        server.keep("alice", "balance: 12")
        assertTrue(runCatching { fetch() }.isFailure)
        assertTrue(runCatching { fetch(account("nobody")) }.isFailure)
    }
}
