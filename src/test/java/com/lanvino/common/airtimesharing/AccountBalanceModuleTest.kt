/*
 * Runs the started app against a local HTTPS balance server. The test points the default TLS
 * socket factory at the server's client side, creates SIP accounts whose balance URL is that
 * server, and waits until the dialer shows the fetched balance. It then fetches through the module
 * directly to check that unparseable or refused answers fail.
 */
package com.lanvino.common.airtimesharing

import android.widget.TextView
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.AccountTemplate
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.GraphTestKit
import com.lanvino.voip.Launcher
import com.lanvino.voip.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.servers.BalanceServerStandIn
import javax.net.ssl.HttpsURLConnection

/** The account balance the started app's dialer shows, from the balance server's stand-in on the loopback, over HTTPS. */
@RunWith(RobolectricTestRunner::class)
class AccountBalanceModuleTest {
    private val server = BalanceServerStandIn()
    /**
     * Saves the process-wide default factory before replacing it, so tearDown can put it back.
     * Until then, HttpsURLConnection uses the server's client TLS setup.
     */
    private val systemTls = HttpsURLConnection.getDefaultSSLSocketFactory().also {
        HttpsURLConnection.setDefaultSSLSocketFactory(server.clientTls.socketFactory)
    }

    @After
    fun tearDown() {
        // Restores the factory before stopping the server, so later tests in the same process get
        // the system factory back.
        HttpsURLConnection.setDefaultSSLSocketFactory(systemTls)
        server.stop()
    }

    @Test
    fun dialerShowsTheBalanceOfTheAccountUserAndBadAnswersFail() {
        val domain = GraphTestKit.freshDomain()
        // Each call creates and enables a new SIP account on the fresh domain, with balance
        // fetching on and pointed at the server. The `!!` fails the test if no account comes back.
        fun account(user: String) = BriaGraph.accounts.createAccount(AccountTemplate(user, BriaGraph.settings.accountTemplatesProvider.getGenericTemplate(EAccountType.Sip)).apply {
            set(EAccountSetting.UserName, user)
            set(EAccountSetting.Domain, domain)
            set(EAccountSetting.Enabled, true)
            set(EAccountSetting.FeatureAccountBalanceAcc, true)
            set(EAccountSetting.AccountBalanceUrl, server.url)
        }).account!!
        // The global switches are set before alice is created.
        BriaGraph.settings.set(ESetting.FeatureAccountBalance, true)
        BriaGraph.settings.set(ESetting.AccountBalancePresentation, true)
        // Alice's answer is registered before her account exists, so the first fetch already gets
        // it.
        server.keep("alice", "<balance><currency>USD</currency><amount>12.50</amount><minutes>42</minutes></balance>")
        val alice = account("alice")
        val dialer = Launcher.launch().findViewById<TextView>(R.id.dialer_account_balance)
        // Polls until the dialer text shows amount 12.50 and currency USD from the XML, after the
        // dialer's separator.
        GraphTestKit.waitFor("the balance") { dialer.text.toString() == "  -  12.50 USD" }
        val module = BriaGraph.accountBalanceModule
        // Blocks until the module's observable yields. A failed fetch throws, which runCatching
        // records below.
        fun fetch(account: Account = alice) = module.getAirTimeSharingObservable(account).blockingGet()!!
        // The time value comes from the minutes element, 42.
        assertEquals("42", fetch().time)

        // An answer that is not XML and a refusal (no balance for the user) both fail, so the
        // dialer shows its error text.
        server.keep("alice", "balance: 12")
        // After alice's answer is replaced with non-XML text, the next fetch throws.
        assertTrue(runCatching { fetch() }.isFailure)
        // Nothing is registered on the server for user nobody.
        assertTrue(runCatching { fetch(account("nobody")) }.isFailure)
    }
}
