package com.lanvino.voip.ui.login

import android.app.Activity
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.provisioning.core.EProvisioningState
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.GraphTestKit
import com.lanvino.voip.Launcher
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.MainActivity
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

/** Where provisioning is on, the start goes through the log-in; the provisioning server's stand-in answers. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class LoginJobTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = ProvisioningServerStandIn()

    @After
    fun stop() = server.stop()

    private fun logIn(activity: Activity, user: String, password: String): Activity {
        activity.findViewById<EditText>(R.id.login_screen_username).setText(user)
        activity.findViewById<EditText>(R.id.login_screen_password).setText(password)
        activity.findViewById<EditText>(R.id.login_screen_server).setText(server.url)
        activity.findViewById<View>(R.id.login_screen_log_in).performClick()
        GraphTestKit.waitFor("the log-in") { BriaGraph.provisioning.loginState != EProvisioningState.LoggingIn }
        return Launcher.follow(activity, settleMs = 500)
    }

    /** Taps the list item, button or tab showing [text] (in [root]: the activity's window, or a dialog's). */
    private fun tap(activity: Activity, text: String, root: View = activity.window.decorView): Activity {
        fun find(v: View): View? = when {
            v.isShown && ((v is TextView && v.text.toString() == text) || v.contentDescription?.toString() == text) -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        var view = find(root) ?: error("no \"$text\" in ${Launcher.visibleTexts(activity)}")
        while (!view.isClickable) view = view.parent as View
        view.performClick()
        return Launcher.follow(activity, settleMs = 500)
    }

    @Test
    fun userLogsInAfterAWrongPasswordGetsTheirAccountLogsOutAndLogsInAgainFromTheProfiles() {
        val domain = GraphTestKit.freshDomain()
        server.keep("ann", "secret", mapOf("FeatureClearPasswordOnProvLogout" to "true"),
            mapOf("Sip" to mapOf("UserName" to "ann", "Domain" to domain, "Enabled" to "true")))
        BriaGraph.settings.set(ESetting.FeatureProvisioning, true)
        var front = Launcher.launch()
        assertTrue(front is LoginActivity)

        front = logIn(front, "ann", "wrong")
        assertTrue(front is LoginActivity)
        assertTrue(ShadowToast.getTextOfLatestToast().toString(), ShadowToast.getTextOfLatestToast().contains("403"))

        front = logIn(front, "ann", "secret")
        assertTrue(front is MainActivity)
        val account = BriaGraph.accounts.accounts.single()
        assertEquals("ann@$domain", account.userAtDomain)
        GraphTestKit.waitFor("registration") { account.state == ERegistrationState.Registered }

        tap(front, app.getString(R.string.tSettings))
        front = tap(front, app.getString(R.string.tSettingsLogOut))
        assertTrue(front is LoginActivity)
        assertEquals(EProvisioningState.LoggedOut, BriaGraph.provisioning.loginState)
        assertEquals("", BriaGraph.settings.getStr(ESetting.ProvisioningPassword))
        assertTrue(BriaGraph.accounts.accounts.toString(), BriaGraph.accounts.accounts.isEmpty())

        // The log-in kept its user among the profiles: picked from their list, it fills the form.
        front = tap(front, app.getString(R.string.tProfileListTitle))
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
            GraphTestKit.waitFor("quinn's channel") { sns.registrations.any { it.optString("user") == "quinn" } }

            sns.send("PROV", "{\"cmd\":\"logout\"}")
            GraphTestKit.waitFor("the log-out") { BriaGraph.provisioning.loginState == EProvisioningState.LoggedOut }
            front = Launcher.follow(front, settleMs = 500)
            assertTrue(front is LoginActivity)

            assertTrue(logIn(front, "rosa", "pw") is MainActivity)
            val account = BriaGraph.accounts.accounts.single()
            assertEquals("rosa@$domain", account.userAtDomain)
            assertTrue(BriaGraph.accounts.isPrimaryAccount(account))
        } finally {
            sns.stop(1000)
        }
    }

    @Test
    fun theOnboardingPageLogsTheUserIn() {
        server.keep("bob", "pw", emptyMap(), mapOf("Sip" to mapOf("UserName" to "bob", "Domain" to GraphTestKit.freshDomain())))
        BriaGraph.settings.set(ESetting.FeatureProvisioning, true)
        BriaGraph.settings.set(ESetting.UrlToOnboardingWebPage, server.url.replace("/login", "/onboarding"))
        val front = Launcher.launch()
        val page = front.findViewById<WebView>(R.id.onboarding_web_view_screen_web_view)
        assertEquals(BriaGraph.settings.getStr(ESetting.UrlToOnboardingWebPage), shadowOf(page).lastLoadedUrl)

        // The page ends by opening the app's link with the user's credentials.
        shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, "softphone://login?username=bob&password=pw&server=" + Uri.encode(server.url))
        GraphTestKit.waitFor("the log-in") { BriaGraph.provisioning.loginState == EProvisioningState.LoggedIn }
        assertTrue(Launcher.follow(front) is MainActivity)
        assertEquals("bob", BriaGraph.accounts.accounts.single().getStr(EAccountSetting.UserName))
    }
}
