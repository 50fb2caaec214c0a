/*
 * Exercises the API end to end. Before each test, the settings enable the API on a free local port
 * with access always allowed, the main service is created, and the main looper is drained. Each
 * test then opens WebSocket clients that send requests as head lines plus an XML body, and reads
 * both the replies and the status-change events the server pushes. Accounts are created through
 * the app's account controller and given time to register. After each test, every client is
 * closed.
 */
package com.lanvino.common.briaapi

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import com.counterpath.sdk.SipMwiApi
import com.lanvino.common.briaapi.security.ApiAccessControl
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.registration.channels.AbstractRegistrationChannel
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.AccountTemplate
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.ControllersService
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket
import java.net.URI
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The API as the app starts it: the main service builds the graph's server when BriaApiEnabled is
 * on, and a WebSocket client on this machine talks to it on the port of BriaApiListenPort.
 */
@RunWith(RobolectricTestRunner::class)
class WebApiControllerTest {
    /**
     * Kept so a test can hand it a notification action's intent the way the system would.
     */
    private lateinit var service: ControllersService
    /**
     * Holds every client that connect() creates, so close() can shut them all.
     */
    private val clients = ArrayList<Client>()
    /**
     * Asks the OS for a free port and releases it at once, so the API server can bind it.
     */
    private val port = ServerSocket(0).use { it.localPort }

    /**
     * Uses a blocking close, so no connection outlives its test.
     */
    @After
    fun close() = clients.forEach { it.closeBlocking() }

    @Before
    fun start() {
        // These settings are set before the service is created, because the service builds the
        // server from them.
        BriaGraph.settings.set(ESetting.BriaApiEnabled, true)
        BriaGraph.settings.set(ESetting.BriaApiListenPort, port)
        BriaGraph.settings.set(ESetting.ApiAccessControl, ApiAccessControl.AllowAlways)
        service = Robolectric.buildService(ControllersService::class.java).create().get()
        // Runs the main-looper work queued by creating the service before any test connects.
        idle()
    }

    @Test
    fun requestWithoutUserAgentIsRefused() {
        // Without an agent, neither the handshake header nor the request's User-Agent line is
        // sent, and the reply is a bare 400 status line. trim removes the trailing line breaks.
        assertEquals("HTTP/1.1 400 Bad Request", connect(null).ask("GET /status/phone", "<status><type>phone</type></status>").trim())
    }

    @Test
    fun accountStatusListsEachSipAccount() {
        // addAccount gives unique names, and the status answer must list every one of them.
        val names = listOf(addAccount("ann"), addAccount("ben")).map { it.getStr(EAccountSetting.AccountName) }
        val answer = connect().ask("GET /status", "<status><type>account</type><accountType>sip</accountType></status>")
        // Transaction-ID 1 is the one that ask() always sends. Passing the answer as the message
        // shows it when the assert fails.
        assertTrue(answer, answer.startsWith("HTTP/1.1 200 OK\n") && answer.contains("Transaction-ID: 1\n"))
        names.forEach { assertTrue(answer, answer.contains("<accountName>$it</accountName>")) }
    }

    @Test
    fun phoneStatusIsReadyWithARegisteredAccountAndGivesAFailureCodeOnceItIsDisabled() {
        // The client connects before the account exists, so it receives the phone event that the
        // registration triggers.
        val client = connect()
        val account = addAccount("pat")
        // Events arrive as POST /statusChange messages, and next() skips any that do not match.
        assertTrue(client.next { it.contains("<event type=\"phone\"/>") }.startsWith("POST /statusChange\n"))
        var answer = client.ask("GET /status/phone", "<status><type>phone</type></status>")
        assertTrue(answer, answer.startsWith("HTTP/1.1 200 OK\n") && answer.contains("<state>ready</state>") &&
            answer.contains("<accountStatus>connected</accountStatus>"))
        // The disable is given the same three rounds of queue waits and looper idles as a
        // registration.
        BriaGraph.accounts.disableAccount(account)
        repeat(3) {
            AbstractRegistrationChannel.awaitQueued()
            idle()
        }
        answer = client.ask("GET /status/phone", "<status><type>phone</type></status>")
        assertTrue(answer, answer.startsWith("HTTP/1.1 200 OK\n") && answer.contains("<state>not ready</state>") &&
            answer.contains("<accountFailureCode>-1</accountFailureCode>"))
        // This raw request has a User-Agent and a Transaction-ID but no XML body, and it is
        // answered with 400.
        client.send("GET /status/phone\nUser-Agent: tester\nTransaction-ID: 2\n\n")
        assertTrue(client.next { it.startsWith("HTTP/") }.startsWith("HTTP/1.1 400 Bad Request"))
    }

    @Test
    fun voiceMailStatusCountsWaitingMessages() {
        // Setting mailbox to true turns on the MWI subscription for this account.
        val account = addAccount("vic", mailbox = true)
        // Reads the graph's mwi property before the message-waiting notice below is delivered.
        BriaGraph.mwi
        // The voicemail server tells the account subscribed to its mailbox that two messages wait.
        SipMwiApi.get(account.sdkSipAccount).messageWaiting(true, 2, 0)
        // Lets the notice reach the app on the main looper before the status query.
        idle()
        val client = connect()
        val answer = client.ask("GET /status", "<status><type>voiceMail</type></status>")
        // Matches this account's entry by its id, any name and a count of 2, allowing whitespace
        // between the elements.
        val entry = Regex("<accountId>${account.id}</accountId>\\s*<accountName>[^<]+</accountName>\\s*<count>2</count>")
        assertTrue(answer, answer.startsWith("HTTP/1.1 200 OK\n") && entry.containsMatchIn(answer))
        // An account id that matches no account is answered with 404.
        val unknown = client.ask("GET /checkVoiceMail", "<checkVoiceMail><accountId>-1</accountId><suppressMainWindow>true</suppressMainWindow></checkVoiceMail>")
        assertTrue(unknown, unknown.startsWith("HTTP/1.1 404 "))
    }

    @Test
    fun accountChangeIsSentToEveryConnection() {
        // Both clients connect before the account is added, and each must get its own account
        // event.
        val listeners = listOf(connect(), connect())
        addAccount("eve")
        listeners.forEach { assertTrue(it.next { m -> m.contains("<event type=\"account\"/>") }.startsWith("POST /statusChange\n")) }
    }

    @Test
    fun unknownClientIsAnsweredOnlyAfterItsAccessIsAccepted() {
        // Switches to asking the user before this client connects, replacing the AllowAlways set
        // in start().
        BriaGraph.settings.set(ESetting.ApiAccessControl, ApiAccessControl.RequestAccessPermission)
        // The unique agent name lets the test find this agent's notification among any others.
        val agent = "asker" + System.nanoTime()
        val client = connect(agent)
        fun screenShare() = client.ask("GET /status/screenShare", "<status><type>screenShare</type></status>")
        // Before access is accepted, the request is answered with 401.
        assertTrue(screenShare().startsWith("HTTP/1.1 401 "))

        val manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        // single fails if no request notification names this agent, or if more than one does.
        val asking = shadowOf(manager).allNotifications.single {
            it.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)?.contains(agent) == true
        }
        // The request reads as written, with no placeholder left in it.
        assertTrue("\${" !in asking.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)!!)
        // The system hands the tapped Accept action to the app's service.
        service.onStartCommand(shadowOf(asking.actions.first().actionIntent).savedIntent, 0, 1)
        // Once the accept has been processed on the main looper, the same request succeeds and
        // carries a session element.
        idle()
        val answer = screenShare()
        assertTrue(answer, answer.startsWith("HTTP/1.1 200 OK\n") && answer.contains("<session>"))
    }

    /** A SIP account made through the app's accounts and registered with the stand-in server. */
    private fun addAccount(name: String, mailbox: Boolean = false): Account {
        // The nanoTime suffix keeps user and account names unique across the tests in this
        // process.
        val user = name + System.nanoTime()
        val template = AccountTemplate("t", BriaGraph.settings.accountTemplatesProvider.getGenericTemplate(EAccountType.Sip)).apply {
            set(EAccountSetting.AccountName, user)
            set(EAccountSetting.UserName, user)
            set(EAccountSetting.Domain, "sip.test")
            set(EAccountSetting.Enabled, true)
            set(EAccountSetting.MwiSubscription, mailbox)
        }
        // The test fails if createAccount's result carries no account.
        val account = BriaGraph.accounts.createAccount(template).account!!
        // Each of the three rounds waits through AbstractRegistrationChannel.awaitQueued and then
        // drains the main looper, so steps queued by earlier steps also get to run.
        repeat(3) {
            AbstractRegistrationChannel.awaitQueued()
            idle()
        }
        return account
    }

    /** Connects (retrying while the server still binds) and reads the server's greeting. */
    private fun connect(agent: String? = "tester"): Client {
        // The client is tracked before it connects, so close() also closes clients that never
        // opened.
        val client = Client(agent).also { clients.add(it) }
        // The first attempt waits up to 5 s. After that it retries every 100 ms until 10 s have
        // passed, since the server may not be listening yet.
        var open = client.connectBlocking(5, TimeUnit.SECONDS)
        val end = System.currentTimeMillis() + 10_000
        while (!open && System.currentTimeMillis() < end) {
            Thread.sleep(100)
            open = client.reconnectBlocking()
        }
        assertTrue("no server on port $port", open)
        // Consumes the greeting, so later next() calls see only replies and events.
        client.next { it.startsWith("Connected") }
        return client
    }

    /**
     * The User-Agent header goes into the WebSocket handshake only when agent is not null.
     */
    inner class Client(private val agent: String?) :
        WebSocketClient(URI("ws://127.0.0.1:$port"), agent?.let { mapOf("User-Agent" to it) } ?: emptyMap()) {
        // Filled on the WebSocket client's thread and drained by next() on the test thread.
        private val received = LinkedBlockingQueue<String>()

        override fun onOpen(handshake: ServerHandshake) {}
        override fun onMessage(message: String) { received.add(message) }
        override fun onClose(code: Int, reason: String?, remote: Boolean) {}
        // Errors are queued as text, so a next() that waits for something else skips them and
        // times out.
        override fun onError(ex: Exception) { received.add("error: $ex") }

        /** The next message that [matches], waiting up to 10 s while the main looper runs. */
        fun next(matches: (String) -> Boolean): String {
            // Messages that do not match are discarded, not kept for later calls.
            val end = System.currentTimeMillis() + 10_000
            while (System.currentTimeMillis() < end) {
                idle()
                // The short poll keeps the main looper running while the test waits.
                val message = received.poll(20, TimeUnit.MILLISECONDS) ?: continue
                if (matches(message)) return message
            }
            throw AssertionError("no matching message")
        }

        /** Sends a request as a client writes it (head lines, then the XML body) and returns the answer. */
        fun ask(head: String, xml: String): String {
            // The User-Agent line is added only for clients with an agent. The Transaction-ID is
            // always 1, and a blank line separates the head from the XML declaration and body.
            send(head + (agent?.let { "\nUser-Agent: $it" } ?: "") + "\nTransaction-ID: 1\n\n" +
                "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n" + xml)
            // The first message starting with HTTP/ is taken as the answer, and any events that
            // arrive before it are discarded.
            return next { it.startsWith("HTTP/") }
        }
    }

    /**
     * Runs everything posted to Robolectric's main looper so far.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
