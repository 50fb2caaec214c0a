/*
 * Runs the help desk, opened from the settings screen, against a JDK HttpServer on a free loopback
 * port. The server logs every request into received. While refuse is non-zero it answers with that
 * status; at zero it opens session 7 and hands out the queued commands once. The test works
 * through a 403, a 500 and a port nothing listens on, each leaving Connect enabled. It then
 * connects, waits for two responses posted to the session, one of them naming the account, and
 * disconnects.
 */
package com.lanvino.common.uiframework.screens.impl

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.GraphTestKit
import com.lanvino.voip.Launcher
import com.lanvino.voip.ui.main.contacts.Ui
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList

/** The help desk, opened from the settings, sends what the help desk's console asks for to its server */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class HelpDeskJobTest {
    /** What the help desk server was sent: each request's method, path and body. */
    private val received = CopyOnWriteArrayList<String>()
    /**
     * The first commands request drains this queue, so any later poll returns an empty body.
     */
    private val commands = ConcurrentLinkedQueue(listOf("platform", "accounts"))
    /**
     * Volatile because the server's handler thread reads it while the test thread changes it.
     */
    @Volatile private var refuse = 403

    /** The help desk server: opens session 7, hands the console's commands out once, keeps every answer. */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/hda") { exchange ->
            val path = exchange.requestURI.path
            // Each entry is the method and path on one line, then the body, which is read in full
            // before any answer.
            received += exchange.requestMethod + " " + path + "\n" + exchange.requestBody.readBytes().decodeToString()
            if (refuse != 0) {
                // A length of -1 sends the status with no body.
                exchange.sendResponseHeaders(refuse, -1)
                exchange.close()
                return@createContext
            }
            val reply = when {
                path == "/hda/sessions" -> "7"
                // generateSequence stops at the first null poll, so the commands go out once, one
                // per line, for example "platform\naccounts".
                path.endsWith("/commands") -> generateSequence { commands.poll() }.joinToString("\n")
                else -> ""
            }.toByteArray()
            // An empty reply is sent as -1, meaning no body; otherwise the exact byte length is
            // sent first.
            exchange.sendResponseHeaders(200, if (reply.isEmpty()) -1 else reply.size.toLong())
            exchange.responseBody.use { it.write(reply) }
        }
        start()
    }

    @After
    fun stop() = server.stop(0)

    @Test
    fun userConnectsToTheHelpDeskWhichReadsThePlatformAndTheAccounts() {
        BriaGraph.settings.set(ESetting.FeatureRemoteDebug, true)
        // The help desk reads its server address from this setting, so it points at the ephemeral
        // port chosen above.
        BriaGraph.settings.set(ESetting.RemoteDebugUrl, "http://127.0.0.1:${server.address.port}/hda")
        val a = Launcher.launch()
        val domain = GraphTestKit.freshDomain()
        val account = GraphTestKit.account(EAccountType.Sip, "carol", domain)
        Ui.described(a, "Settings").performClick()
        Ui.settle()
        Ui.tap(a, "Help desk")
        Ui.tap(a, "Connect")
        // Refused at first: the screen says so and offers Connect again.
        Ui.waitFor("the refusal", a) { Ui.texts(a).any { "refused" in it } }
        assertTrue(Ui.text(a, "Connect").isEnabled)
        // A server error, then an address nothing listens on: each says so and offers Connect again.
        refuse = 500
        Ui.tap(a, "Connect")
        Ui.waitFor("the server error", a) { Ui.texts(a).any { "HTTP 500" in it } && Ui.text(a, "Connect").isEnabled }
        // Binding port 0 and closing the socket at once gives a port that was free a moment ago,
        // so Connect finds nothing listening there.
        val dead = java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")).use { it.localPort }
        BriaGraph.settings.set(ESetting.RemoteDebugUrl, "http://127.0.0.1:$dead/hda")
        Ui.tap(a, "Connect")
        Ui.waitFor("the unreachable server", a) { Ui.texts(a).any { "Cannot reach" in it } && Ui.text(a, "Connect").isEnabled }
        // The address returns to the live server and refusal is lifted, so the next Connect opens
        // session 7.
        BriaGraph.settings.set(ESetting.RemoteDebugUrl, "http://127.0.0.1:${server.address.port}/hda")
        refuse = 0
        Ui.tap(a, "Connect")

        // Two responses are expected, one for each queued command.
        Ui.waitFor("both answers", a) { received.count { it.startsWith("POST /hda/sessions/7/responses") } == 2 }
        // The session-opening POST is the first request logged since refusal ended, and its body
        // must be longer than 40 characters.
        assertTrue(received.first(), received.first().startsWith("POST /hda/sessions\n") && received.first().length > 40)
        assertTrue(received.toString(), received.any { it.startsWith("POST /hda/sessions/7/responses") && account.nickname in it })
        Ui.waitFor("the disconnect button", a) { "Disconnect" in Ui.texts(a) }
        Ui.tap(a, "Disconnect")
        // Disconnect must end with a DELETE on session 7.
        Ui.waitFor("the session closed", a) { received.any { it.startsWith("DELETE /hda/sessions/7") } }
    }
}
