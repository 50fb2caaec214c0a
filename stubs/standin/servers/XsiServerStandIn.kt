// Stand-in for the BroadWorks XSI server (Xsi-Actions 2.0), which cannot be had here. It listens on
// this machine's loopback, keeps each user's service settings and answers the calls the app's
// BroadWorks client makes from what it keeps.
package standin.servers

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.w3c.dom.Document
import org.w3c.dom.Element
import java.io.StringWriter
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult

/**
 * The BroadWorks XSI server. For each user it keeps one document per service (BroadWorks
 * Anywhere, Call Forwarding Always, Busy and No Answer, Do Not Disturb, Remote Office,
 * Simultaneous Ring Personal), all off at first. Under /com.broadsoft.xsi-actions/v2.0/user/USER:
 * GET services lists the services; GET services/NAME answers the kept document; PUT services/NAME
 * keeps the elements sent in place of the same-named ones (so a PUT without locations keeps them);
 * POST services/BroadWorksAnywhere/Location adds a location, GET or DELETE .../Location/NUMBER
 * answers or removes it; GET directories/Enterprise?start=S&results=N answers that page of the
 * user's enterprise directory, of the entries whose fields match every field the query names (an
 * XSI search: * is a wildcard, a trailing /i ignores case). A request without
 * the user's Basic credentials gets 401 and a Basic challenge; an unknown service or location 404
 * with an ErrorInfo.
 */
class XsiServerStandIn {
    private class User(val password: String, val documents: MutableMap<String, Document>) {
        val directory = ArrayList<Map<String, String>>()
    }

    private val users = ConcurrentHashMap<String, User>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext(ROOT) { exchange -> synchronized(users) { answer(exchange) } }
        start()
    }

    /** The XSI server (ESetting.BroadWorksXsiServer). */
    val url = "http://127.0.0.1:${server.address.port}"

    /** Keeps [user] with [password] and every service off. */
    fun keep(user: String, password: String) {
        users[user] = User(password, SERVICES.values.associateWith { parse(INITIAL.getValue(it)) }.toMutableMap())
    }

    /** Puts an entry in [user]'s enterprise directory, by its directoryDetails fields (firstName, number, ...). */
    fun keepInDirectory(user: String, vararg details: Pair<String, String>) = synchronized(users) {
        users.getValue(user).directory.add(details.toMap())
    }

    /** The text of [element] in [user]'s [service] document (e.g. "DoNotDisturb", "active"), null when absent. */
    fun value(user: String, service: String, element: String): String? = synchronized(users) {
        children(users.getValue(user).documents.getValue(service).documentElement, element).firstOrNull()?.textContent
    }

    /** The numbers of [user]'s BroadWorks Anywhere locations. */
    fun locations(user: String): List<String> = synchronized(users) {
        locationsOf(users.getValue(user)).map { number(it) }
    }

    private fun answer(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes().decodeToString()
        val path = exchange.requestURI.rawPath.removePrefix(ROOT).trimEnd('/').split('/').map { URLDecoder.decode(it, "UTF-8") }
        val user = users[path[0]]
        val credentials = "Basic " + Base64.getEncoder().encodeToString("${path[0]}:${user?.password}".toByteArray())
        if (user == null || exchange.requestHeaders.getFirst("Authorization") != credentials) {
            exchange.responseHeaders.add("WWW-Authenticate", "Basic realm=\"BroadWorks\"")
            return send(exchange, 401, null)
        }
        val method = exchange.requestMethod
        val what = path.drop(1)
        when {
            what == listOf("services") && method == "GET" -> send(exchange, 200, "<Services xmlns=\"$NS\">" +
                SERVICES.entries.joinToString("") { (name, service) ->
                    "<service><name>$name</name><uri>/v2.0/user/${path[0]}/services/$service</uri></service>"
                } + "</Services>")
            what.size == 2 && what[0] == "services" && what[1] in user.documents -> {
                val kept = user.documents.getValue(what[1])
                if (method == "PUT") {
                    for (sent in children(parse(body).documentElement, null)) {
                        children(kept.documentElement, sent.localName).forEach { kept.documentElement.removeChild(it) }
                        kept.documentElement.appendChild(kept.importNode(sent, true))
                    }
                }
                send(exchange, 200, if (method == "GET") text(kept) else null)
            }
            what.take(3) == listOf("services", "BroadWorksAnywhere", "Location") -> location(exchange, user, method, what.getOrNull(3), body)
            what == listOf("directories", "Enterprise") && method == "GET" -> directory(exchange, user)
            else -> error(exchange, "No such service: ${what.joinToString("/")}")
        }
    }

    private fun location(exchange: HttpExchange, user: User, method: String, number: String?, body: String) {
        val anywhere = user.documents.getValue("BroadWorksAnywhere")
        val found = locationsOf(user).firstOrNull { number(it) == number }
        when {
            method == "POST" && number == null -> {
                val sent = parse(body).documentElement
                val location = anywhere.createElementNS(NS, "location")
                for (name in listOf("phoneNumber", "description", "active")) {
                    children(sent, name).forEach { location.appendChild(anywhere.importNode(it, true)) }
                }
                children(anywhere.documentElement, "locations").first().appendChild(location)
                send(exchange, 201, null)
            }
            found == null -> error(exchange, "No location $number")
            method == "DELETE" -> {
                found.parentNode.removeChild(found)
                send(exchange, 200, null)
            }
            else -> send(exchange, 200, "<BroadWorksAnywhereLocation xmlns=\"$NS\">" +
                children(found, null).joinToString("") { "<${it.localName}>${it.textContent}</${it.localName}>" } +
                "</BroadWorksAnywhereLocation>")
        }
    }

    private fun directory(exchange: HttpExchange, user: User) {
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val start = query["start"]?.toIntOrNull() ?: 1
        val criteria = (query - "start" - "results").map { (field, value) ->
            val pattern = value.removeSuffix("/i").split('*').joinToString(".*") { Regex.escape(it) }
            field to if (value.endsWith("/i")) Regex(pattern, RegexOption.IGNORE_CASE) else Regex(pattern)
        }
        val found = user.directory.filter { entry -> criteria.all { (field, regex) -> regex.matches(entry[field].orEmpty()) } }
        val page = found.drop(start - 1).take(query["results"]?.toIntOrNull() ?: found.size)
        send(exchange, 200, "<Enterprise xmlns=\"$NS\"><startIndex>$start</startIndex><numberOfRecords>${page.size}</numberOfRecords>" +
            "<totalAvailableRecords>${found.size}</totalAvailableRecords><enterpriseDirectory>" + page.joinToString("") { entry ->
                "<directoryDetails>" + entry.entries.joinToString("") { (k, v) -> "<$k>$v</$k>" } + "</directoryDetails>"
            } + "</enterpriseDirectory></Enterprise>")
    }

    private fun locationsOf(user: User): List<Element> =
        children(user.documents.getValue("BroadWorksAnywhere").documentElement, "locations").flatMap { children(it, "location") }

    private fun number(location: Element) = children(location, "phoneNumber").firstOrNull()?.textContent.orEmpty()

    private fun error(exchange: HttpExchange, summary: String) = send(exchange, 404,
        "<ErrorInfo xmlns=\"$NS\"><summary>$summary</summary><summaryEnglish>$summary</summaryEnglish><errorCode>4008</errorCode></ErrorInfo>")

    private fun send(exchange: HttpExchange, code: Int, body: String?) {
        val bytes = body?.toByteArray()
        if (bytes != null) exchange.responseHeaders.add("Content-Type", "application/xml; charset=UTF-8")
        exchange.sendResponseHeaders(code, bytes?.size?.toLong() ?: -1)
        exchange.responseBody.use { if (bytes != null) it.write(bytes) }
    }

    private fun children(parent: Element, name: String?): List<Element> {
        val nodes = parent.childNodes
        return (0 until nodes.length).map { nodes.item(it) }.filterIsInstance<Element>().filter { name == null || it.localName == name }
    }

    private fun parse(xml: String): Document =
        DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }.newDocumentBuilder().parse(xml.byteInputStream())

    private fun text(document: Document): String =
        StringWriter().also { TransformerFactory.newInstance().newTransformer().transform(DOMSource(document), StreamResult(it)) }.toString()

    fun stop() = server.stop(0)

    private companion object {
        const val ROOT = "/com.broadsoft.xsi-actions/v2.0/user/"
        const val NS = "http://schema.broadsoft.com/xsi"

        /** The services the server offers: by the name it lists, the name in their URL. */
        val SERVICES = linkedMapOf(
            "BroadWorks Anywhere" to "BroadWorksAnywhere", "Call Forwarding Always" to "CallForwardingAlways",
            "Call Forwarding Busy" to "CallForwardingBusy", "Call Forwarding No Answer" to "CallForwardingNoAnswer",
            "Do Not Disturb" to "DoNotDisturb", "Remote Office" to "RemoteOffice",
            "Simultaneous Ring Personal" to "SimultaneousRingPersonal")

        val INITIAL = SERVICES.values.associateWith { service ->
            "<$service xmlns=\"$NS\">" + when (service) {
                "BroadWorksAnywhere" -> "<alertAllLocationsForClickToDialCalls>false</alertAllLocationsForClickToDialCalls>" +
                    "<alertAllLocationsForGroupPagingCalls>false</alertAllLocationsForGroupPagingCalls><locations/>"
                "CallForwardingAlways", "DoNotDisturb" -> "<active>false</active><ringSplash>false</ringSplash>"
                "CallForwardingNoAnswer" -> "<active>false</active><numberOfRings>3</numberOfRings>"
                "SimultaneousRingPersonal" -> "<active>false</active><incomingCalls>Ring for all Incoming Calls</incomingCalls>"
                else -> "<active>false</active>"
            } + "</$service>"
        }
    }
}
