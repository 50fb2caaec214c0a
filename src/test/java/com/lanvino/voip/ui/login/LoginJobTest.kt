/*
 * Exercises the provisioning log-in end to end against a local provisioning server and, in one
 * test, a plain JDK HttpServer. logIn fills the form and waits until the login state leaves
 * LoggingIn. tap finds a shown view by text or content description and clicks its nearest
 * clickable ancestor. Both return the activity now in front through Launcher.follow. The tests
 * cover a refused then accepted password, log-out from the settings (plain or during a call),
 * log-out ordered by the notification service, the profile list, the onboarding page's link, and a
 * refresh still in flight at log-out.
 */
package com.lanvino.voip.ui.login

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.provisioning.core.EProvisioningState
import com.lanvino.common.controller.provisioning.core.Provisioning
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.GraphTestKit
import com.lanvino.voip.Launcher
import com.lanvino.voip.R
import com.lanvino.voip.ui.call.CallScreenKit
import com.lanvino.voip.ui.main.MainActivity
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.servers.NotificationServiceStandIn
import standin.servers.ProvisioningServerStandIn
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit

/** Where provisioning is on, the start goes through the log-in; the provisioning server's stand-in answers. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class LoginJobTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new test instance for each test method, so each test has its own server, and
     * stop() closes it after the test.
     */
    private val server = ProvisioningServerStandIn()

    @After
    fun stop() = server.stop()

    private fun logIn(activity: Activity, user: String, password: String): Activity {
        activity.findViewById<EditText>(R.id.login_screen_username).setText(user)
        activity.findViewById<EditText>(R.id.login_screen_password).setText(password)
        activity.findViewById<EditText>(R.id.login_screen_server).setText(server.url)
        activity.findViewById<View>(R.id.login_screen_log_in).performClick()
        // Waiting only for the state to leave LoggingIn covers both outcomes, a success and a
        // refusal. The wrong-password case can therefore use the same helper.
        GraphTestKit.waitFor("the log-in") { BriaGraph.provisioning.loginState != EProvisioningState.LoggingIn }
        // The click may open another activity. follow, given 500 ms to settle, returns whichever
        // activity is in front, which may be the one passed in.
        return Launcher.follow(activity, settleMs = 500)
    }

    /** Taps the list item, button or tab showing [text] (in [root]: the activity's window, or a dialog's). */
    private fun tap(activity: Activity, text: String, root: View = activity.window.decorView): Activity {
        // Depth-first search in child order, so the first shown view matching by exact text or by
        // content description wins. A match inside a hidden group is never taken, because isShown
        // also checks every ancestor.
        fun find(v: View): View? = when {
            v.isShown && ((v is TextView && v.text.toString() == text) || v.contentDescription?.toString() == text) -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        // The error lists the visible texts, so a failing run shows what was on screen instead of
        // the searched label.
        var view = find(root) ?: error("no \"$text\" in ${Launcher.visibleTexts(activity)}")
        // Labels are often TextViews inside a clickable row or tab, so the walk climbs parents
        // until one accepts clicks. The cast throws if it reaches a parent that is not a View
        // first.
        while (!view.isClickable) view = view.parent as View
        view.performClick()
        return Launcher.follow(activity, settleMs = 500)
    }

    @Test
    fun userLogsInAfterAWrongPasswordGetsTheirAccountLogsOutAndLogsInAgainFromTheProfiles() {
        val domain = GraphTestKit.freshDomain()
        // The server sends FeatureClearPasswordOnProvLogout with the account. This is why the
        // stored provisioning password is expected to be empty after the log-out below.
        server.keep("ann", "secret", mapOf("FeatureClearPasswordOnProvLogout" to "true"),
            mapOf("Sip" to mapOf("UserName" to "ann", "Domain" to domain, "Enabled" to "true")))
        BriaGraph.settings.set(ESetting.FeatureProvisioning, true)
        var front = Launcher.launch()
        assertTrue(front is LoginActivity)

        front = logIn(front, "ann", "wrong")
        assertTrue(front is LoginActivity)
        // The server's refusal status, 403 for the wrong password, must appear in the latest
        // toast. The toast text is also the assertion message, so a failure shows it.
        assertTrue(ShadowToast.getTextOfLatestToast().toString(), ShadowToast.getTextOfLatestToast().contains("403"))

        front = logIn(front, "ann", "secret")
        assertTrue(front is MainActivity)
        val account = BriaGraph.accounts.accounts.single()
        assertEquals("ann@$domain", account.userAtDomain)
        // Registration of the provisioned account finishes after the log-in, so it is polled
        // rather than asserted at once.
        GraphTestKit.waitFor("registration") { account.state == ERegistrationState.Registered }

        // This tap opens the settings. Its returned activity is not kept, because the log-out item
        // is then found in the same window.
        tap(front, app.getString(R.string.tSettings))
        front = tap(front, app.getString(R.string.tSettingsLogOut))
        assertTrue(front is LoginActivity)
        assertEquals(EProvisioningState.LoggedOut, BriaGraph.provisioning.loginState)
        assertEquals("", BriaGraph.settings.getStr(ESetting.ProvisioningPassword))
        // The account list is the assertion message, so a failure shows what survived the log-out.
        assertTrue(BriaGraph.accounts.accounts.toString(), BriaGraph.accounts.accounts.isEmpty())

        // The log-in kept its user among the profiles: picked from their list, it fills the form.
        front = tap(front, app.getString(R.string.tProfileListTitle))
        // The profile list opens as a dialog, so the search for "ann" is rooted at the latest
        // dialog's window rather than the activity's.
        front = tap(front, "ann", ShadowDialog.getLatestDialog().window!!.decorView)
        assertEquals("ann", front.findViewById<EditText>(R.id.login_screen_username).text.toString())
        assertTrue(logIn(front, "ann", "secret") is MainActivity)
    }

    @Test
    fun theNotificationServiceLogsTheUserOutAndTheNextUserFindsOnlyTheirAccount() {
        val sns = NotificationServiceStandIn().begin()
        try {
            val domain = GraphTestKit.freshDomain()
            server.keep("quinn", "pw", mapOf("FeatureStrettoNotificationService" to "true", "StrettoNotificationServiceEnabled" to "true",
                "SnsWebSocketUrl" to sns.url), mapOf("Sip" to mapOf("UserName" to "quinn", "Domain" to domain, "Enabled" to "true")))
            server.keep("rosa", "pw", emptyMap(), mapOf("Sip" to mapOf("UserName" to "rosa", "Domain" to domain, "Enabled" to "true")))
            BriaGraph.settings.set(ESetting.FeatureProvisioning, true)
            var front = logIn(Launcher.launch(), "quinn", "pw")
            assertTrue(front is MainActivity)
            // The logout command is sent only after the notification channel registered user
            // quinn, so the app is connected to receive it.
            GraphTestKit.waitFor("quinn's channel") { sns.registrations.any { it.optString("user") == "quinn" } }

            // A logout command on the PROV channel, pushed by the server rather than chosen by the
            // user; the test then waits for LoggedOut.
            sns.send("PROV", "{\"cmd\":\"logout\"}")
            GraphTestKit.waitFor("the log-out") { BriaGraph.provisioning.loginState == EProvisioningState.LoggedOut }
            front = Launcher.follow(front, settleMs = 500)
            assertTrue(front is LoginActivity)

            // rosa logs in on the same app after quinn. single() fails if any of quinn's accounts
            // were kept, and rosa's account must also be the primary one.
            assertTrue(logIn(front, "rosa", "pw") is MainActivity)
            val account = BriaGraph.accounts.accounts.single()
            assertEquals("rosa@$domain", account.userAtDomain)
            assertTrue(BriaGraph.accounts.isPrimaryAccount(account))
        } finally {
            // Stopped in finally, so a failed assertion does not leave the notification server
            // running into other tests.
            sns.stop(1000)
        }
    }

    @Test
    fun theOnboardingPageLogsTheUserIn() {
        server.keep("bob", "pw", emptyMap(), mapOf("Sip" to mapOf("UserName" to "bob", "Domain" to GraphTestKit.freshDomain())))
        BriaGraph.settings.set(ESetting.FeatureProvisioning, true)
        BriaGraph.settings.set(ESetting.UrlToOnboardingWebPage, server.url.replace("/login", "/onboarding"))
        // BroadWorks is on (bought by the brand's auto-buy) with no XSI credentials of its own.
        BriaGraph.settings.set(ESetting.FeatureBroadWorks, true)
        BriaGraph.settings.set(ESetting.BroadWorksEnabled, true)
        BriaGraph.settings.set(ESetting.FeatureAutoBuyBW, true)
        val front = Launcher.launch()
        val page = front.findViewById<WebView>(R.id.onboarding_web_view_screen_web_view)
        assertEquals(BriaGraph.settings.getStr(ESetting.UrlToOnboardingWebPage), shadowOf(page).lastLoadedUrl)

        // The page ends by opening the app's link with the user's credentials.
        shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, "softphone://login?username=bob&password=pw&server=" + Uri.encode(server.url))
        GraphTestKit.waitFor("the log-in") { BriaGraph.provisioning.loginState == EProvisioningState.LoggedIn }
        assertTrue(Launcher.follow(front) is MainActivity)
        assertEquals("bob", BriaGraph.accounts.accounts.single().getStr(EAccountSetting.UserName))
        // The log-in's credentials become the BroadWorks ones.
        GraphTestKit.waitFor("the XSI credentials") { BriaGraph.accounts.accounts.single().getStr(EAccountSetting.BwPassword) == "pw" }
        assertEquals("bob", BriaGraph.accounts.accounts.single().getStr(EAccountSetting.BwUserName))
    }

    @Test
    fun loggingOutFromTheSettingsDuringACallAsksFirstAndLogsOutOnOk() {
        server.keep("dan", "pw", emptyMap(), mapOf("Sip" to mapOf("UserName" to "dan", "Domain" to GraphTestKit.freshDomain(), "Enabled" to "true")))
        BriaGraph.settings.set(ESetting.FeatureProvisioning, true)
        var front = logIn(Launcher.launch(), "dan", "pw")
        val account = BriaGraph.accounts.accounts.single()
        GraphTestKit.waitFor("registration") { account.state == ERegistrationState.Registered }
        try {
            // Dials 5, 5, 1 on the dialer keypad, which shows up in the call list as
            // "551:CONNECTED".
            CallScreenKit.dial(front.window.decorView, R.id.dialer_button_5, R.id.dialer_button_5, R.id.dialer_button_1)
            CallScreenKit.openCallScreen(front)
            assertEquals(listOf("551:CONNECTED"), CallScreenKit.calls())

            tap(front, app.getString(R.string.tSettings))
            tap(front, app.getString(R.string.tSettingsLogOut))
            // If the app toasted instead of asking, the error quotes the toast, so the failure
            // says why no dialog appeared.
            val warning = ShadowDialog.getLatestDialog() as? AlertDialog
                ?: error("no warning; the app toasted \"${ShadowToast.getTextOfLatestToast()}\"")
            assertTrue(warning.isShowing)
            assertEquals(app.getString(android.R.string.dialog_alert_title), shadowOf(warning).title.toString())
            assertEquals(app.getString(R.string.tAreYouSureDialog), shadowOf(warning).message.toString())
            // The positive button confirms the warning. Only after that must the app show
            // LoginActivity with no accounts left.
            warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            front = Launcher.follow(front, settleMs = 500)
            assertTrue(front is LoginActivity)
            assertEquals(EProvisioningState.LoggedOut, BriaGraph.provisioning.loginState)
            assertTrue(BriaGraph.accounts.accounts.toString(), BriaGraph.accounts.accounts.isEmpty())
        } finally {
            // Ends the call even when an assertion failed, so it cannot carry into later tests.
            CallScreenKit.endCalls()
        }
    }

    @Test
    fun aRefreshStillWaitingForTheServerWhenTheUserLogsOutBringsNothingBack() {
        val domain = GraphTestKit.freshDomain()
        server.keep("cleo", "pw", emptyMap(), mapOf("Sip" to mapOf("UserName" to "cleo", "Domain" to domain, "Enabled" to "true")))
        BriaGraph.settings.set(ESetting.FeatureProvisioning, true)
        val front = logIn(Launcher.launch(), "cleo", "pw")
        assertTrue(front is MainActivity)
        // The server now takes its time: it answers the refresh (as the log-in was answered) once the test lets it.
        val asked = CountDownLatch(1)
        val release = CountDownLatch(1)
        // Port 0 lets the system choose a free port, which is read back through slow.address.port.
        val slow = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // Counting down asked signals that the refresh request arrived. The handler then
            // blocks on release for up to 10 s, so the refresh stays unanswered while the test
            // logs out.
            createContext("/login") { exchange ->
                asked.countDown()
                release.await(10, TimeUnit.SECONDS)
                // A well-formed answer that would bring cleo's account back if the app applied it
                // after the log-out.
                val body = ("<provisioning><account type=\"Sip\"><setting name=\"UserName\" value=\"cleo\"/>" +
                    "<setting name=\"Domain\" value=\"$domain\"/></account></provisioning>").toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        try {
            // Repoints provisioning at the slow server, so triggerRefresh's request goes there
            // instead of to the usual server.
            BriaGraph.settings.set(ESetting.ProvisioningServerUrl, "http://127.0.0.1:${slow.address.port}/login")
            BriaGraph.provisioning.triggerRefresh()
            // The log-out runs only after the request reached the server, so the refresh is truly
            // waiting for its answer.
            assertTrue(asked.await(10, TimeUnit.SECONDS))
            tap(front, app.getString(R.string.tSettings))
            assertTrue(tap(front, app.getString(R.string.tSettingsLogOut)) is LoginActivity)

            // Lets the handler send its answer now that the user is logged out. The asserts below
            // check that nothing from it was applied.
            release.countDown()
            // The refresh ends on provisioning's worker: once a task queued behind it ran, it is over.
            val worker = Provisioning::class.java.getDeclaredField("worker").apply { isAccessible = true }
            (worker.get(BriaGraph.provisioning) as ExecutorService).submit {}.get(30, TimeUnit.SECONDS)
            assertEquals(EProvisioningState.LoggedOut, BriaGraph.provisioning.loginState)
            assertTrue(BriaGraph.accounts.accounts.toString(), BriaGraph.accounts.accounts.isEmpty())
        } finally {
            // Repeated in finally so the handler is released even if an assertion failed earlier.
            // Counting down a latch already at zero has no effect.
            release.countDown()
            // A delay of 0 stops the server without waiting for open exchanges.
            slow.stop(0)
        }
    }
}
