package com.lanvino.common.sns

import android.os.Looper
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.AccountTemplate
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable
import com.lanvino.common.util.ControllersService
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.Exception
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The running app's notification-service channel against a web socket server on the loopback. */
@RunWith(RobolectricTestRunner::class)
class StrettoNotificationServiceTest {
    /** Keeps each text a client sends. */
    private val server = object : WebSocketServer(InetSocketAddress("127.0.0.1", 0)) {
        val received = LinkedBlockingQueue<JSONObject>()
        override fun onOpen(conn: WebSocket, handshake: ClientHandshake) = Unit
        override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) = Unit
        override fun onMessage(conn: WebSocket, message: String) { received.add(JSONObject(message)) }
        override fun onError(conn: WebSocket?, ex: Exception) = Unit
        override fun onStart() = Unit
    }

    @After
    fun stop() = server.stop(1000)

    private fun idleUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun nextRegistration(): JSONObject = server.received.poll(10, TimeUnit.SECONDS)!!

    private fun event(type: String, data: String) =
        server.broadcast(JSONObject().put("eventType", type).put("eventData", data).put("eventDate", 1L).toString())

    private fun configure() {
        server.isReuseAddr = true
        server.start()
        idleUntil { server.port != 0 }
        BriaGraph.settings.apply {
            set(ESetting.FeatureProvisioning, true)
            set(ESetting.ProvisioningUsername, "alice@sns.test")
            set(ESetting.ProvisioningPassword, "secret")
            set(ESetting.FeatureClearPasswordOnProvLogout, true)
            set(ESetting.GcmRegistrationId, "token-1")
            set(ESetting.ProvisionedLicenseKey, "LK-1")
            set(ESetting.SnsWebSocketUrl, "ws://127.0.0.1:${server.port}/sns")
            set(ESetting.FeatureStrettoNotificationService, true)
            set(ESetting.StrettoNotificationServiceEnabled, true)
        }
    }

    @Test
    fun channelRegistersFollowsTheTokenAndLogsOutOnRequest() {
        configure()
        Robolectric.buildService(ControllersService::class.java).create()
        shadowOf(Looper.getMainLooper()).idle()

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
        idleUntil(500) { false }
        assertEquals("secret", BriaGraph.settings.getStr(ESetting.ProvisioningPassword))
        event("PROV", "{\"cmd\":\"logout\"}")
        idleUntil { BriaGraph.settings.getStr(ESetting.ProvisioningPassword).isEmpty() }
        assertEquals("", BriaGraph.settings.getStr(ESetting.ProvisioningPassword))
    }

    @Test
    fun logoutWaitsUntilTheCallEnds() {
        configure()
        // The service and a registered account as ControllersService builds them, less the call
        // notifications.
        SipStackManagerInstanceObservable.start(RuntimeEnvironment.getApplication())
        BriaGraph.strettoNotificationService
        BriaGraph.accounts.createAccount(AccountTemplate("dan", BriaGraph.settings.accountTemplatesProvider.getGenericTemplate(EAccountType.Sip)).apply {
            set(EAccountSetting.UserName, "dan")
            set(EAccountSetting.Domain, "snscall.test")
            set(EAccountSetting.Enabled, true)
        })
        idleUntil { BriaGraph.accounts.primaryAccount?.state == ERegistrationState.Registered }
        nextRegistration()
        // The far end answers a call to an address with no account here.
        assertTrue(BriaGraph.phoneCtrl.call("sip:erin@far.test", null, null))
        idleUntil { BriaGraph.phoneCtrl.callsApi.mostImportantCall != null }

        event("PROV", "{\"cmd\":\"logout\"}")
        idleUntil(1500) { false }
        assertEquals("secret", BriaGraph.settings.getStr(ESetting.ProvisioningPassword))
        assertTrue(BriaGraph.phoneCtrl.callsApi.hangup(BriaGraph.phoneCtrl.callsApi.mostImportantCall!!.callId))
        idleUntil { BriaGraph.settings.getStr(ESetting.ProvisioningPassword).isEmpty() }
        assertEquals("", BriaGraph.settings.getStr(ESetting.ProvisioningPassword))
    }
}
