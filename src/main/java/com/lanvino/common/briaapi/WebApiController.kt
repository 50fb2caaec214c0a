/*
 * Runs a WebSocket server on the device's wlan0 IPv4 address, or on the wildcard address when none
 * is found. It takes text requests made of a header and an optional XML body, checks the sender's
 * user agent with an AccessController, and passes each request to the handler that owns the named
 * route. Every handler is built with this object, and events come back through onNewEvent, which
 * sends them to connections whose user agent is allowed. The user agent is recorded per connection
 * on open and dropped on close. The server starts during construction, and dispose stops it and
 * then disposes the handlers.
 */
package com.lanvino.common.briaapi

import android.content.Context

import com.lanvino.common.briaapi.core.ApiEvent
import com.lanvino.common.briaapi.core.Header
import com.lanvino.common.briaapi.core.Request
import com.lanvino.common.briaapi.core.Response
import com.lanvino.common.briaapi.core.Route
import com.lanvino.common.briaapi.handlers.HandlerBase
import com.lanvino.common.briaapi.handlers.accounts.AccountsHandler
import com.lanvino.common.briaapi.handlers.audiodevices.AudioDevicesHandler
import com.lanvino.common.briaapi.handlers.call.CallHandler
import com.lanvino.common.briaapi.handlers.callhistory.CallHistoryHandler
import com.lanvino.common.briaapi.handlers.contacts.ContactsHandler
import com.lanvino.common.briaapi.handlers.instantmessages.ImHandler
import com.lanvino.common.briaapi.handlers.phone.PhoneStatusHandler
import com.lanvino.common.briaapi.handlers.screenshare.ScreenShareHandler
import com.lanvino.common.briaapi.handlers.system.SystemHandler
import com.lanvino.common.briaapi.handlers.voicemail.VoiceMailHandler
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.calllog.db.CallLogDatabase
import com.lanvino.common.controller.collaboration.CollaborationController
import com.lanvino.common.controller.contacts.buddy.Buddies
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.presence.OwnPresenceManager
import com.lanvino.common.controller.presence.PresenceStatuses
import com.lanvino.common.controller.provisioning.core.IProvisioning
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.kotlin.asIterable
import com.lanvino.common.modules.android.BackgroundOrForegroundObservable
import com.lanvino.common.modules.android.SystemServices
import com.lanvino.common.notification.NotificationBriaApi
import com.lanvino.common.permission.PermissionChecker
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Utils
import com.lanvino.common.util.XmlUtils
import com.counterpath.sdk.Log

import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.SocketException
import java.util.Collections

import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer

/**
 * Only the five val parameters stay as properties. The others are used only while building the
 * handlers, the access controller and the server.
 */
class WebApiController(val context: Context,
                       val accounts: IAccounts,
                       val ownPresenceManager: OwnPresenceManager,
                       val collaboration: CollaborationController,
                       val notifications: NotificationBriaApi,
                       callLogDatabase: CallLogDatabase,
                       phoneController: PhoneController,
                       findContactByNumber: (String) -> Contact?,
                       getContactById: (String) -> Contact?,
                       permissionChecker: PermissionChecker,
                       buddies: Buddies,
                       settings: Settings,
                       presenceStatuses: PresenceStatuses,
                       provisioning: IProvisioning,
                       systemServices: SystemServices,
                       backgroundOrForegroundObservable: BackgroundOrForegroundObservable
                       ): EventHandler {
    private val TAG = WebApiController::class.java.simpleName

    /**
     * Each handler is given this object, which is how their events reach onNewEvent.
     */
    private val handlers = listOf(
            ContactsHandler(this, findContactByNumber, getContactById, permissionChecker, buddies, context, ownPresenceManager, presenceStatuses),
            ImHandler(this, context, accounts),
            SystemHandler(this, context, accounts, backgroundOrForegroundObservable, phoneController),
            PhoneStatusHandler(this, accounts),
            AccountsHandler(this, accounts, provisioning),
            CallHistoryHandler(this, callLogDatabase.apiDao(), callLogDatabase.callLogDao(), settings, context),
            VoiceMailHandler(this, accounts, phoneController),
            CallHandler(this, phoneController, accounts, settings, context),
            ScreenShareHandler(this, collaboration),
            AudioDevicesHandler(this, phoneController, systemServices, context))
    /**
     * Routes are keyed by name. If two handlers declare the same name, toMap keeps the later one.
     * For "/status" requests the key also holds the request's type, as built in onMessage.
     */
    private val routes = handlers.flatMap { it.routes }.map { it.name to it }.toMap()

    private val controller = AccessController(notifications, settings)

    /**
     * Holds the User-Agent each connection sent in its handshake. It is written by the open and
     * close callbacks and read by onNewEvent, so access goes through a synchronized map.
     */
    private val userAgents = Collections.synchronizedMap(mutableMapOf<WebSocket, String>())

    /**
     * getInet() runs during property initialisation. When it returns null, InetSocketAddress binds
     * to the wildcard address on the configured port.
     */
    private val server = object : WebSocketServer(InetSocketAddress(getInet(), settings.getInt(ESetting.BriaApiListenPort))) {

        override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
            conn.send("Connected to server. Initial message")
            logClientInfo("OnOpen", conn)
            val appUserAgent = handshake.getFieldValue("User-Agent")
            userAgents[conn] = appUserAgent
            // The result only changes the log line. The connection stays open either way, and each
            // message is checked again in onMessage.
            if(controller.isAllowed(appUserAgent)) {
                Log.d(TAG, "Application connection is already allowed")
            } else {
                Log.d(TAG, "Requesting connection permission from user")
            }
        }

        override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) {
            userAgents.remove(conn)
            Log.d(TAG, "OnClose: Client -> ${conn.remoteSocketAddress.hostName}")
        }

        override fun onMessage(conn: WebSocket, message: String) {
            logClientInfo("OnMessage", conn)
            logXML(message, "Message:")

            val lines = message.lines()
            val bodyStartIndex = lines.indexOfFirst { it.contains("<?xml") }
            val (header, body) = if(bodyStartIndex == -1) {
                Header.Parser.parse(lines.joinToString("\n")) to null
            } else {
                Header.Parser.parse(lines.subList(0, bodyStartIndex).joinToString("\n")) to lines.subList(bodyStartIndex + 1, lines.size).joinToString("\n")
            }

            // A missing user agent is rejected with 400 before the access check. Otherwise the
            // check below would have nothing to test.
            if(header.userAgent == null) {
                Log.d(TAG, "Bad request no user agent")
                conn.send(Response(Header(statusCode = Header.StatusCode.BAD_REQUEST_400)).format())
                return
            }
            // Permission is checked against the agent in this message's header, not the one
            // recorded at open.
            if(!controller.isAllowed(header.userAgent!!)) {
                Log.d(TAG, "Connection with user agent cis not allowed...requesting permission")
                conn.send(Response(Header(statusCode = Header.StatusCode.BAD_REQUEST_401)).format())
                return
            }

            // "/status" is shared by several handlers. The route is made specific with the text of
            // the first <type> element, so type "x" gives the key "/status/x". Without a body or a
            // <type> element the request gets 400.
            val routeName = if(header.route == "/status") {
                if(body == null) {
                    conn.send(Response(Header(statusCode = Header.StatusCode.BAD_REQUEST_400)).format())
                    return
                }

                val xmlBody = XmlUtils.createXmlDocument(body)
                val type = xmlBody.getElementsByTagName("type").asIterable().firstOrNull()

                if(type == null) {
                    conn.send(Response(Header(statusCode = Header.StatusCode.BAD_REQUEST_400)).format())
                    return
                }

                "${header.route}/${type.textContent}"
            } else {
                header.route
            }

            // An unknown route name falls through to the run block and gets a 400 response.
            routes[routeName]?.also { handler ->
                Log.d(TAG, "Found route object for route: $routeName")

                val response = handler.handle(Request(header, body?.let { Request.Body(it) }))
                // The client's user agent is replaced with this app's name. The request's
                // transaction id is copied so the client can match the reply to its request.
                response.header.userAgent = Utils.Build.getApplicationName(context)
                response.header.transactionId = header.transactionId

                val data = response.format()
                logXML(data, "Response:")

                conn.send(data)

            } ?: run {
                Log.d(TAG, "Failed to find route object for route: $routeName")
                conn.send(Response(Header(statusCode = Header.StatusCode.BAD_REQUEST_400)).format())
            }
        }

        override fun onStart() {
            Log.d(TAG, "OnStart: Starting bria server")
        }

        // conn is null when the error is not tied to one connection.
        override fun onError(conn: WebSocket?, ex: Exception) {
            CrashInDebug.with(TAG, "Server error", ex)
        }

        override fun onClosing(conn: WebSocket?, code: Int, reason: String?, remote: Boolean) {
            super.onClosing(conn, code, reason, remote)
            Log.d(TAG, "On Closing code: $code reason: $reason remote: $remote")
        }
    }

    init {
        Log.d(TAG, "Init")

        // This must be set before start(), so a new instance can rebind a port still held by a
        // recently closed socket.
        server.isReuseAddr = true
        server.start()
    }

    /**
     * Returns the first wlan0 address that is IPv4, not loopback and not link-local. It returns
     * null when the interface is absent, has no such address, or throws SocketException.
     */
    private fun getInet(): InetAddress? {
        return try {
            Collections.list(NetworkInterface.getByName("wlan0")?.inetAddresses ?: return null).firstOrNull { inet ->
                !inet.isLinkLocalAddress && !inet.isLoopbackAddress && inet is Inet4Address
            }
        } catch (e: SocketException) {
            CrashInDebug.with(TAG, "Unable to get current IP", e)
            null
        }
    }

    fun dispose() {
        Log.d(TAG, "Disposing")

        // The server is stopped before the handlers are disposed, so no new request reaches a
        // handler that is being torn down.
        server.stop()

        handlers.forEach { it.dispose() }
    }

    override fun onNewEvent(event: ApiEvent) {
        Log.d(TAG, "Sending event")
        val data = event.format()

        logXML(data, "Event: ")

        // The event is formatted and logged even when nobody is connected.
        if(server.connections.isNullOrEmpty()) {
            Log.d(TAG, "Failed. No connection present")
            return
        }
        Log.d(TAG, "Success. Event sent.")

        // Only open connections get the event, and only if their recorded handshake agent is
        // allowed. A connection with no recorded agent is skipped.
        server.connections.filter { conn ->
            conn.isOpen && userAgents[conn]?.let { controller.isAllowed(it) } == true
        }.forEach { it.send(data) }
    }


    fun getServerIp(): String {
        val adr = server.address
        val inet = adr.address
        return "${inet.hostAddress}:${server.port}"
    }

    //Utilities
    private fun logClientInfo(prefix: String, conn: WebSocket?) {
        Log.d(TAG, "$prefix: Client -> remote address: ${conn?.remoteSocketAddress?.address}")
    }

    /**
     * The prefix goes on its own line so multi-line XML starts on a fresh line in the log.
     */
    private fun logXML(xml: String, prefix: String = "") {
        Log.d(TAG, "$prefix \n$xml\n")
    }
}
