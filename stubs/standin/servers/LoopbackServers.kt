// Stand-ins for four outside servers the app talks to (the notification service, the analytics
// collector, the account-balance server and the provisioning server), which cannot be had here.
// Each listens on this machine's loopback, keeps what it is sent and answers from what it keeps.
package standin.servers

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/**
 * The notification service: a web socket server that keeps each registration (the JSON text a
 * channel sends) and sends events to every connected channel.
 */
class NotificationServiceStandIn : WebSocketServer(InetSocketAddress("127.0.0.1", 0)) {
    val registrations = LinkedBlockingQueue<JSONObject>()
    private val started = CountDownLatch(1)

    /** The URL a channel connects to (ESetting.SnsWebSocketUrl). */
    val url: String get() = "ws://127.0.0.1:$port/sns"

    fun begin() = apply {
        isReuseAddr = true
        start()
        started.await(10, TimeUnit.SECONDS)
    }

    /** Sends an event as the service does: its type, its data and when it happened. */
    fun send(eventType: String, eventData: String) =
        broadcast(JSONObject().put("eventType", eventType).put("eventData", eventData)
            .put("eventDate", System.currentTimeMillis()).toString())

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) = Unit
    override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) = Unit
    override fun onMessage(conn: WebSocket, message: String) {
        registrations.add(JSONObject(message))
    }
    override fun onError(conn: WebSocket?, ex: Exception) = Unit
    override fun onStart() = started.countDown()
}

/**
 * The analytics collector: keeps each report posted to /report (its query line and body) from a
 * client that gives the Basic credentials it was made with, and asks any other for them.
 */
class ReportCollectorStandIn(user: String, password: String) {
    val reports = LinkedBlockingQueue<String>()
    private val credentials = "Basic " + Base64.getEncoder().encodeToString("$user:$password".toByteArray())
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/report") { exchange ->
            val body = exchange.requestBody.readBytes().decodeToString()
            if (exchange.requestHeaders.getFirst("Authorization") != credentials) {
                exchange.responseHeaders.add("WWW-Authenticate", "Basic realm=\"analytics\"")
                exchange.sendResponseHeaders(401, -1)
            } else {
                reports.add(exchange.requestURI.rawQuery + "\n" + body)
                exchange.sendResponseHeaders(200, -1)
            }
            exchange.close()
        }
        start()
    }

    /** The URL reports are posted to (ESetting.VQmonFeedbackPostUrl). */
    val url = "http://127.0.0.1:${server.address.port}/report"

    fun stop() = server.stop(0)
}

/**
 * The account-balance server over HTTPS, with a self-signed certificate for 127.0.0.1 made by the
 * JDK's keytool: answers GET /balance?user=NAME with the balance kept for that user, and 404 for a user it holds no balance for. Clients trust it through [clientTls].
 */
class BalanceServerStandIn {
    private val balances = ConcurrentHashMap<String, String>()
    private val password = "loopback".toCharArray()
    val clientTls: SSLContext
    private val server: HttpsServer

    init {
        val file = File.createTempFile("balance", ".p12").apply { delete() }
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val made = ProcessBuilder(keytool, "-genkeypair", "-keystore", file.path, "-storetype", "PKCS12",
            "-storepass", String(password), "-alias", "balance", "-keyalg", "RSA", "-validity", "2",
            "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1").redirectErrorStream(true).start()
        check(made.waitFor() == 0) { made.inputStream.reader().readText() }
        val store = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, password) } }
        file.delete()
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password) }
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }
        clientTls = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, trust.trustManagers, null) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(clientTls)
            createContext("/balance", ::answer)
            start()
        }
    }

    /** The balance URL for an account (EAccountSetting.AccountBalanceUrl); the app puts in the user. */
    val url = "https://127.0.0.1:${server.address.port}/balance?user=\${username}"

    /**
     * Keeps the answer that [user] is told from now on: the balance XML, e.g.
     * `<balance><currency>USD</currency><amount>12.50</amount><minutes>42</minutes></balance>`.
     */
    fun keep(user: String, balance: String) {
        balances[user] = balance
    }

    private fun answer(exchange: HttpExchange) {
        val user = exchange.requestURI.rawQuery.orEmpty().split('&')
            .firstOrNull { it.startsWith("user=") }?.let { URLDecoder.decode(it.substring(5), "UTF-8") }
        val balance = balances[user]?.toByteArray()
        exchange.sendResponseHeaders(if (balance == null) 404 else 200, balance?.size?.toLong() ?: -1)
        exchange.responseBody.use { if (balance != null) it.write(balance) }
    }

    fun stop() = server.stop(0)
}

/**
 * The provisioning server: keeps each user's password and what it provisions them with (settings,
 * and accounts with their settings), and answers a log-in (a form POST of username and password to
 * /login) with them as `<setting name=".." value=".."/>` and `<account type="..">` elements, or
 * 403 for an unknown user or a wrong password.
 */
class ProvisioningServerStandIn {
    private class User(val password: String, val settings: Map<String, String>, val accounts: Map<String, Map<String, String>>)

    private val users = ConcurrentHashMap<String, User>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/login", ::answer)
        start()
    }

    /** The URL the app logs in at (ESetting.ProvisioningServerUrl). */
    val url = "http://127.0.0.1:${server.address.port}/login"

    /** Keeps [user]: [settings] by ESetting name, [accounts] by account type, each with its settings by EAccountSetting name. */
    fun keep(user: String, password: String, settings: Map<String, String>, accounts: Map<String, Map<String, String>>) {
        users[user] = User(password, settings, accounts)
    }

    private fun answer(exchange: HttpExchange) {
        val form = exchange.requestBody.readBytes().decodeToString().split('&')
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val user = users[form["username"]]?.takeIf { it.password == form["password"] }
        val body = user?.let {
            fun settings(values: Map<String, String>) = values.entries.joinToString("") { (name, value) -> "<setting name=\"${xml(name)}\" value=\"${xml(value)}\"/>" }
            ("<provisioning>" + settings(it.settings) +
                it.accounts.entries.joinToString("") { (type, values) -> "<account type=\"${xml(type)}\">" + settings(values) + "</account>" } +
                "</provisioning>").toByteArray()
        }
        exchange.sendResponseHeaders(if (body == null) 403 else 200, body?.size?.toLong() ?: -1)
        exchange.responseBody.use { if (body != null) it.write(body) }
    }

    private fun xml(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")

    fun stop() = server.stop(0)
}
