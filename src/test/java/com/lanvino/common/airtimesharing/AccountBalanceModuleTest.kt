package com.lanvino.common.airtimesharing

import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.AccountTemplate
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/**
 * The account balance of the app's module, from an HTTPS balance server on the loopback whose
 * self-signed certificate (for 127.0.0.1, made with keytool, PKCS12, password "loopback") the test trusts.
 */
@RunWith(RobolectricTestRunner::class)
class AccountBalanceModuleTest {
    private val password = "loopback".toCharArray()
    private val tls = SSLContext.getInstance("TLS").apply {
        val store = KeyStore.getInstance("PKCS12").apply { load(Base64.getDecoder().decode(KEYSTORE).inputStream(), password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password) }
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }
        init(keys.keyManagers, trust.trustManagers, null)
    }
    private val systemTls = HttpsURLConnection.getDefaultSSLSocketFactory()
    private var answer = 200 to ""
    private val asked = LinkedBlockingQueue<String>()
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        httpsConfigurator = HttpsConfigurator(tls)
        createContext("/balance") { exchange ->
            asked.add(exchange.requestMethod + " " + exchange.requestURI)
            val body = answer.second.toByteArray()
            exchange.sendResponseHeaders(answer.first, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
    }

    @After
    fun tearDown() {
        HttpsURLConnection.setDefaultSSLSocketFactory(systemTls)
        server.stop(0)
    }

    @Test
    fun balanceOfTheAccountUserIsParsedForTheDialerAndBadAnswersFail() {
        val account = BriaGraph.accounts.createAccount(AccountTemplate("alice", BriaGraph.settings.accountTemplatesProvider.getGenericTemplate(EAccountType.Sip)).apply {
            set(EAccountSetting.UserName, "alice")
            set(EAccountSetting.Domain, "balance.test")
            set(EAccountSetting.AccountBalanceUrl, "https://127.0.0.1:${server.address.port}/balance?user=\${username}")
        }).account!!
        val module = BriaGraph.accountBalanceModule
        fun fetch() = module.getAirTimeSharingObservable(account).blockingGet()!!

        answer = 200 to "<balance><currency>USD</currency><amount>12.50</amount><minutes>42</minutes></balance>"
        val balance = fetch()
        assertEquals("GET /balance?user=alice", asked.poll())
        assertEquals("  -  12.50 USD", module.getFormattedPoints(balance.amount, balance.currency))
        assertEquals("42", balance.time)

        // A refusal and an answer that is not XML both fail, so the dialer shows its error text.
        for (bad in listOf(503 to "busy", 200 to "balance: 12")) {
            answer = bad
            assertTrue(runCatching { fetch() }.isFailure)
        }
    }
}

private const val KEYSTORE =
    "MIIEAgIBAzCCA6wGCSqGSIb3DQEHAaCCA50EggOZMIIDlTCCASwGCSqGSIb3DQEHAaCCAR0EggEZMIIBFTCCAREGCyqGSIb3DQEM" +
    "CgECoIG9MIG6MGYGCSqGSIb3DQEFDTBZMDgGCSqGSIb3DQEFDDArBBShCvKLVNd1U3IoKYa+wrhVISKZ4QICJxACASAwDAYIKoZI" +
    "hvcNAgkFADAdBglghkgBZQMEASoEECQB8l5TMktUG2bo7+LCaZoEUIjUGsmPYu8mJfjssdm6VdxOGbnUpUypTKoAPAFsLLrmleBE" +
    "fZK5IefGClEVCUvCoYT/nWehN2eoqCASN7lqtzxv7kvmk0osIBKqT5iMroY3MUIwHQYJKoZIhvcNAQkUMRAeDgBiAGEAbABhAG4A" +
    "YwBlMCEGCSqGSIb3DQEJFTEUBBJUaW1lIDE3OTc0OTA2MzE0NTQwggJhBgkqhkiG9w0BBwagggJSMIICTgIBADCCAkcGCSqGSIb3" +
    "DQEHATBmBgkqhkiG9w0BBQ0wWTA4BgkqhkiG9w0BBQwwKwQUSSNU5fFdPJnEnq3okgU6QwG0MhgCAicQAgEgMAwGCCqGSIb3DQIJ" +
    "BQAwHQYJYIZIAWUDBAEqBBDKfWTblZrNnAx6tmIOAaPVgIIB0F6hbbQ59UeXop/EcKRtU0q+t2MdK+U7um3ivJ/mhu9SEgjj9mUe" +
    "VxxO808tBaNs1rs7ujwYT8O4Ra5Ijaxu9OQU01/WsjgxrZNf6rgml22B6LSNbylP8lyW0JK2bCjimdy3g+JxHIRohFrh7wuqvrbM" +
    "LzJoyFicIrVCs12VaT8XsAryNwVYvD5KS4jb10b+zBrGo++Kl1A39g/gJAlUxl7SSjAY3P5+7LCTnahoROvN4EZq+YOxM+PWVoNw" +
    "O1fWLhf6L4HmpzISXmkaluhRfmt/6/9bXAIGVTUmNWFzyZTaxnGT2DNN4yxLeSQ4YVgYCaifw4VFhYwOvxdvApTo7PCe3dQULH0R" +
    "X5vbfGm2gZbA/eNM6iQ3lqL8nmwsVcqyEDObsvb5Ic477hWJTzCGnA62JqaajSPZ+kRSW6+SRZ2FSTd0fnqm1eNdGDU+B32+oUhg" +
    "uObiJ8L5vN2lKspG+dKqS/SlivCoV58VrlOnfLyiLb82vsVo98une5zDTPwsTM4fLSZP78WjkW3OdgtMAoAlRNR5dV9ATzTNMzxj" +
    "loKBfowkPJJ/hH0Ew8BUP76nEy3dJsHpDrUXtBB6qAylW6QzPZU8FIM3SuKklseYlFUmME0wMTANBglghkgBZQMEAgEFAAQg+T4i" +
    "CvKaG8XXhf/LrnZg+DcR4OAqolKUhv2BcFRikRkEFNjh4C9xG7ESE1iCmu+qVnaeJb2oAgInEA=="
