/*
 * Runs the launched app's notification-service channel against a server the test starts on the
 * loopback. The server queues each registration the app sends and pushes events to it. configure
 * must run before Launcher.launch, so the channel starts with the provisioning user, password,
 * push token, licence key and server URL in place. The first test checks the registration fields,
 * re-registration under a new token, and that only a PROV logout clears the provisioning password.
 * The second checks that a logout arriving during a call takes effect only after hangup.
 */
package com.lanvino.common.sns

import android.os.Looper
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.AccountTemplate
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.Launcher
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.servers.NotificationServiceStandIn
import java.util.concurrent.TimeUnit

/** The running app's notification-service channel against the service's stand-in on the loopback. */
@RunWith(RobolectricTestRunner::class)
class StrettoNotificationServiceTest {
    /**
     * A new server for each test instance, stopped after each test.
     */
    private val server = NotificationServiceStandIn()

    @After
    fun stop() = server.stop(1000)

    /**
     * Unlike GraphTestKit.waitFor, this returns without failing when time runs out. With a
     * condition of false it becomes a fixed wait of timeoutMs, which is used to show that nothing
     * happened.
     */
    private fun idleUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Waits up to 10 s for the next registration the server has queued; the !! fails the test if
     * none arrived.
     */
    private fun nextRegistration(): JSONObject = server.registrations.poll(10, TimeUnit.SECONDS)!!

    private fun event(type: String, data: String) = server.send(type, data)

    private fun configure() {
        server.begin()
        // With FeatureClearPasswordOnProvLogout on, a logout shows as ProvisioningPassword
        // becoming empty, which is what both tests check.
        BriaGraph.settings.apply {
            set(ESetting.FeatureProvisioning, true)
            set(ESetting.ProvisioningUsername, "alice@sns.test")
            set(ESetting.ProvisioningPassword, "secret")
            set(ESetting.FeatureClearPasswordOnProvLogout, true)
            set(ESetting.GcmRegistrationId, "token-1")
            set(ESetting.ProvisionedLicenseKey, "LK-1")
            set(ESetting.SnsWebSocketUrl, server.url)
            set(ESetting.FeatureStrettoNotificationService, true)
            set(ESetting.StrettoNotificationServiceEnabled, true)
        }
    }

    @Test
    fun channelRegistersFollowsTheTokenAndLogsOutOnRequest() {
        configure()
        Launcher.launch()

        // The first registration after launch carries the configured user, token and licence key.
        val hello = nextRegistration()
        assertEquals("alice@sns.test", hello.getString("user"))
        // Without a provisioned group, the group is the domain of the user.
        assertEquals("sns.test", hello.getString("group"))
        assertEquals("token-1", hello.getString("pushToken"))
        assertEquals("LK-1", hello.getString("licenseKey"))

        // A new push token makes a new channel that registers with it.
        BriaGraph.settings.set(ESetting.GcmRegistrationId, "token-2")
        assertEquals("token-2", nextRegistration().getString("pushToken"))

        // Events the service does not act on change nothing; a logout request logs out.
        event("CSM", "{}")
        event("PROV", "{\"cmd\":\"reboot\"}")
        event("PROV", "not json")
        // Half a second of pumping with no early exit gives the three events time to act; the
        // password must still be there afterwards.
        idleUntil(500) { false }
        assertEquals("secret", BriaGraph.settings.getStr(ESetting.ProvisioningPassword))
        event("PROV", "{\"cmd\":\"logout\"}")
        idleUntil { BriaGraph.settings.getStr(ESetting.ProvisioningPassword).isEmpty() }
        assertEquals("", BriaGraph.settings.getStr(ESetting.ProvisioningPassword))
    }

    @Test
    fun logoutWaitsUntilTheCallEnds() {
        configure()
        Launcher.launch()
        BriaGraph.accounts.createAccount(AccountTemplate("dan", BriaGraph.settings.accountTemplatesProvider.getGenericTemplate(EAccountType.Sip)).apply {
            set(EAccountSetting.UserName, "dan")
            set(EAccountSetting.Domain, "snscall.test")
            set(EAccountSetting.Enabled, true)
        })
        // The account is registered before the call, and its channel registration is taken off the
        // queue so later polls are not confused by it.
        idleUntil { BriaGraph.accounts.primaryAccount?.state == ERegistrationState.Registered }
        nextRegistration()
        // The far end answers a call to an address with no account here.
        assertTrue(BriaGraph.phoneCtrl.call("sip:erin@far.test", null, null))
        idleUntil { BriaGraph.phoneCtrl.callsApi.mostImportantCall != null }

        event("PROV", "{\"cmd\":\"logout\"}")
        // 1.5 s of pumping while the call is up; the logout must not have cleared the password
        // yet.
        idleUntil(1500) { false }
        assertEquals("secret", BriaGraph.settings.getStr(ESetting.ProvisioningPassword))
        // Hanging up the most important call lets the pending logout go ahead and clear the
        // password.
        assertTrue(BriaGraph.phoneCtrl.callsApi.hangup(BriaGraph.phoneCtrl.callsApi.mostImportantCall!!.callId))
        idleUntil { BriaGraph.settings.getStr(ESetting.ProvisioningPassword).isEmpty() }
        assertEquals("", BriaGraph.settings.getStr(ESetting.ProvisioningPassword))
    }
}
