/*
 * Reads and writes a user's call-service settings, directories and call logs on an Xsi server over
 * HTTP, and starts calls through it. Public methods build a URL under the server's xsi-actions
 * v2.0 user path, pass it to one of four per-method connection helpers, and convert XML with
 * XsiParser or XsiSerializer. Each helper hands its connection to handleHttpResponse, which may
 * call a helper again to follow a redirect or retry after a 401. lastAuthUrl is the only mutable
 * state and is shared by every call. Failures surface as BroadWorksException built from the
 * original exception's message.
 */
package com.lanvino.common.util.broadworks

import android.text.TextUtils
import android.webkit.URLUtil
import com.lanvino.common.mdm.Factories
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.Log
import com.lanvino.common.util.broadworks.`object`.BroadWorksAnywhere
import com.lanvino.common.util.broadworks.`object`.BroadWorksAnywhereLocation
import com.lanvino.common.util.broadworks.`object`.CallForwardingAlways
import com.lanvino.common.util.broadworks.`object`.CallForwardingBusy
import com.lanvino.common.util.broadworks.`object`.CallForwardingNoAnswer
import com.lanvino.common.util.broadworks.`object`.CallLogs
import com.lanvino.common.util.broadworks.`object`.DoNotDisturb
import com.lanvino.common.util.broadworks.`object`.EnhancedCallLogs
import com.lanvino.common.util.broadworks.`object`.Enterprise
import com.lanvino.common.util.broadworks.`object`.ErrorInfo
import com.lanvino.common.util.broadworks.`object`.Personal
import com.lanvino.common.util.broadworks.`object`.RemoteOffice
import com.lanvino.common.util.broadworks.`object`.Service
import com.lanvino.common.util.broadworks.`object`.SimultaneousRingPersonal
import com.lanvino.common.util.broadworks.xml.XsiParser
import com.lanvino.common.util.broadworks.xml.XsiSerializer
import com.lanvino.common.util.http.HttpBasicUtility
import com.lanvino.common.util.http.v2.CpcHttpConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Being an object, it holds one lastAuthUrl for the whole process, and every request reads and
 * writes it without locking.
 */
object BroadWorksConnectionManager {
    private const val TAG = "BroadWorksConnectionManager"

    /**
     * URL of the last request that got a 401 and was retried; handleHttpResponse compares against
     * it so each URL is retried once, and clears it on any other status. Empty means no retry is
     * pending.
     */
    private var lastAuthUrl = ""

    /**
     * An empty request yields the services root path ending in "/services/", whose reply XsiParser
     * turns into a list of Service entries. Parser exceptions are rewrapped so callers only need
     * to catch BroadWorksException.
     */
    @Throws(BroadWorksException::class)
    fun loadAvailableServices(authorizationName: String, password: String, xsiServer: String): List<Service> {
        val response = getFromServer("", authorizationName, password, xsiServer)
        return try {
            XsiParser.parseAvailableServices(response)
        } catch (e: Exception) {
            throw BroadWorksException(e.message)
        }

    }

    /**
     * GETs the services/BroadWorksAnywhere path and parses the reply. The load methods below
     * follow the same fetch-then-parse shape, differing only in path and parser.
     */
    @Throws(BroadWorksException::class)
    fun loadBroadWorksAnywhere(authorizationName: String, password: String, xsiServer: String): BroadWorksAnywhere {
        val response = getFromServer("BroadWorksAnywhere", authorizationName, password, xsiServer)
        return try {
            XsiParser.parseBroadWorksAnywhere(response)
        } catch (e: Exception) {
            throw BroadWorksException(e.message)
        }

    }

    @Throws(BroadWorksException::class)
    fun setBroadWorksAnywhere(obj: BroadWorksAnywhere?, authorizationName: String, password: String, xsiServer: String) {
        // Serialization runs before any network call, so a serializer failure throws without
        // contacting the server. The resulting XML is then PUT to the same path the matching load
        // method reads.
        val serialized = try {
            XsiSerializer.serialize(obj)
        } catch (e: Exception) {
            throw BroadWorksException(e.message)
        }

        setToServer("BroadWorksAnywhere", serialized, authorizationName, password, xsiServer)
    }

    @Throws(BroadWorksException::class)
    fun loadBroadWorksAnywhereLocation(authorizationName: String, password: String, xsiServer: String, number: String): BroadWorksAnywhereLocation {
        // number is concatenated into the path as given, with no URL encoding, unlike the number
        // in createCallXsiUrl.
        val response = getFromServer("BroadWorksAnywhere/Location/" + number, authorizationName, password, xsiServer)
        return try {
            XsiParser.parseBroadWorksAnywhereLocation(response)
        } catch (e: Exception) {
            throw BroadWorksException(e.message)
        }

    }

    @Throws(BroadWorksException::class)
    fun setBroadWorksAnywhereLocation(
            obj: BroadWorksAnywhereLocation?, authorizationName: String, password: String, xsiServer: String, number: String) {
        val serialized = try {
            XsiSerializer.serialize(obj)
        } catch (e: Exception) {
            throw BroadWorksException(e.message)
        }

        // PUTs to the per-number location path; createBroadWorksAnywhereLocation instead POSTs to
        // the collection path with no number in it.
        setToServer("BroadWorksAnywhere/Location/" + number, serialized, authorizationName, password, xsiServer)
    }

    @Throws(BroadWorksException::class)
    fun deleteBroadWorksAnywhereLocation(authorizationName: String, password: String?, xsiServer: String, number: String) {
        // Calls the DELETE helper directly rather than through deleteFromDirectoryServer, so the
        // path stays under services/ and not directories/.
        xsiDELETEConnection(createXsiUrl("BroadWorksAnywhere/Location/" + number, authorizationName, xsiServer), authorizationName, password)
    }

    @Throws(BroadWorksException::class)
    fun createBroadWorksAnywhereLocation(obj: BroadWorksAnywhereLocation?, authorizationName: String, password: String?, xsiServer: String) {
        val serialized = try {
            XsiSerializer.serialize(obj)
        } catch (e: Exception) {
            throw BroadWorksException(e.message)
        }

        // POSTs to the Location collection path. The reply is checked only for its status, and
        // nothing is returned to the caller.
        xsiPOSTConnection(createXsiUrl("BroadWorksAnywhere/Location", authorizationName, xsiServer), serialized, authorizationName, password)
    }

    @Throws(BroadWorksException::class)
    fun loadCallForwardingAlways(authorizationName: String, password: String, xsiServer: String): CallForwardingAlways {
        // The request string is the path segment under services/ for both this load and
        // setCallForwardingAlways, so the two must keep the same name.
        val response = getFromServer("CallForwardingAlways", authorizationName, password, xsiServer)
        return try {
            XsiParser.parseCallForwardingAlways(response)
        } catch (e: Exception) {
            throw BroadWorksException(e.message)
        }

    }

    @Throws(BroadWorksException::class)
    fun setCallForwardingAlways(obj: CallForwardingAlways?, authorizationName: String, password: String, xsiServer: String) {
        val serialized = try {
            XsiSerializer.serialize(obj)
        } catch (e: Exception) {
            throw BroadWorksException(e.message)
        }

        setToServer("CallForwardingAlways", serialized, authorizationName, password, xsiServer)
    }

    @Throws(BroadWorksException::class)
    fun loadCallForwardingBusy(authorizationName: String, password: String, xsiServer: String): CallForwardingBusy {
        val response = getFromServer("CallForwardingBusy", authorizationName, password, xsiServer)
        return try {
            XsiParser.parseCallForwardingBusy(response)
        } catch (e: Exception) {
            throw BroadWorksException(e.message)
        }

    }

    @Throws(BroadWorksException::class)
    fun setCallForwardingBusy(obj: CallForwardingBusy?, authorizationName: String, password: String, xsiServer: String) {
        val serialized = try {
            XsiSerializer.serialize(obj)
        } catch (e: Exception) {
            throw BroadWorksException(e.message)
        }

        setToServer("CallForwardingBusy", serialized, authorizationName, password, xsiServer)
    }

    @Throws(BroadWorksException::class)
    fun loadCallForwardingNoAnswer(authorizationName: String, password: String, xsiServer: String): CallForwardingNoAnswer {
        val response = getFromServer("CallForwardingNoAnswer", authorizationName, password, xsiServer)
        return try {
            XsiParser.parseCallForwardingNoAnswer(response)
        } catch (e: Exception) {
            throw BroadWorksException(e.message)
        }

    }

    @Throws(BroadWorksException::class)
    fun setCallForwardingNoAnswer(
            obj: CallForwardingNoAnswer?, authorizationName: String, password: String, xsiServer: String) {
        val serialized = try {
            XsiSerializer.serialize(obj)
        } catch (e: Exception) {
            throw BroadWorksException(e.message)
        }

        setToServer("CallForwardingNoAnswer", serialized, authorizationName, password, xsiServer)
    }

    @Throws(BroadWorksException::class)
    fun loadDoNotDisturb(authorizationName: String, password: String, xsiServer: String): DoNotDisturb {
        val response = getFromServer("DoNotDisturb", authorizationName, password, xsiServer)
        return try {
            XsiParser.parseDoNotDisturb(response)
        } catch (e: Exception) {
            throw BroadWorksException(e.message)
        }

    }

    @Throws(BroadWorksException::class)
    fun setDoNotDisturb(obj: DoNotDisturb?, authorizationName: String, password: String, xsiServer: String) {
        val serialized = try {
            XsiSerializer.serialize(obj)
        } catch (e: Exception) {
            throw BroadWorksException(e.message)
        }

        setToServer("DoNotDisturb", serialized, authorizationName, password, xsiServer)
    }

    @Throws(BroadWorksException::class)
    fun loadRemoteOffice(authorizationName: String, password: String, xsiServer: String): RemoteOffice {
        val response = getFromServer("RemoteOffice", authorizationName, password, xsiServer)
        return try {
            XsiParser.parseRemoteOffice(response)
        } catch (e: Exception) {
            throw BroadWorksException(e.message)
        }

    }

    @Throws(BroadWorksException::class)
    fun setRemoteOffice(obj: RemoteOffice?, authorizationName: String, password: String, xsiServer: String) {
        val serialized = try {
            XsiSerializer.serialize(obj)
        } catch (e: Exception) {
            throw BroadWorksException(e.message)
        }

        setToServer("RemoteOffice", serialized, authorizationName, password, xsiServer)
    }

    @Throws(BroadWorksException::class)
    fun loadSimultaneousRingPersonal(authorizationName: String, password: String, xsiServer: String): SimultaneousRingPersonal {
        val response = getFromServer("SimultaneousRingPersonal", authorizationName, password, xsiServer)
        return try {
            XsiParser.parseSimultaneousRingPersonal(response)
        } catch (e: Exception) {
            throw BroadWorksException(e.message)
        }

    }

    @Throws(BroadWorksException::class)
    fun setSimultaneousRingPersonal(obj: SimultaneousRingPersonal?, authorizationName: String, password: String, xsiServer: String) {
        val serialized = try {
            XsiSerializer.serialize(obj)
        } catch (e: Exception) {
            throw BroadWorksException(e.message)
        }

        setToServer("SimultaneousRingPersonal", serialized, authorizationName, password, xsiServer)
    }

    @Throws(BroadWorksException::class)
    fun loadBasicCallLogs(authorizationName: String, password: String, xsiServer: String): CallLogs {
        // Call logs live under directories/, not services/, so this goes through
        // getFromDirectoryServer.
        val response = getFromDirectoryServer("CallLogs", authorizationName, password, xsiServer)
        return try {
            XsiParser.parseBasicCallLogs(response)
        } catch (e: Exception) {
            throw BroadWorksException(e.message)
        }

    }

    @Throws(BroadWorksException::class)
    fun loadEnhancedCallLogs(authorizationName: String, password: String, xsiServer: String): EnhancedCallLogs {
        // Passing -1 for both values means the URL carries no start or results parameters.
        return loadEnhancedCallLogs(-1, -1, authorizationName, password, xsiServer)
    }

    @Throws(BroadWorksException::class)
    private fun loadEnhancedCallLogs(startIndex: Int, numberOfRecords: Int, authorizationName: String, password: String, xsiServer: String): EnhancedCallLogs {
        var logsType = "EnhancedCallLogs"

        // Paging is added only when both values are zero or more. For example, 0 and 50 gives
        // "EnhancedCallLogs?start=0&results=50", while 10 and -1 gives the bare
        // "EnhancedCallLogs".
        if (startIndex > -1 && numberOfRecords > -1) {
            logsType += "?start=$startIndex&results=$numberOfRecords"
        }
        val response = getFromDirectoryServer(logsType, authorizationName, password, xsiServer)
        return try {
            XsiParser.parseEnhancedCallLogs(response)
        } catch (e: Exception) {
            throw BroadWorksException(e.message)
        }

    }

    @Throws(BroadWorksException::class)
    fun deleteBasicCallLog(callStatus: Int, id: String, authorizationName: String, password: String, xsiServer: String) {
        // Shares deleteCallLog with the enhanced variant; only the leading path segment differs.
        deleteCallLog("CallLogs", callStatus, id, authorizationName, password, xsiServer)
    }

    @Throws(BroadWorksException::class)
    fun deleteEnhancedCallLog(callStatus: Int, id: String, authorizationName: String, password: String, xsiServer: String) {
        deleteCallLog("EnhancedCallLogs", callStatus, id, authorizationName, password, xsiServer)
    }

    /**
     * Builds the delete path as type, then status, then id. Status 2 with id "a1" gives
     * "CallLogs/missed/a1". Status 0 with an empty id gives "CallLogs/received". Status -1 gives
     * the bare "CallLogs" and ignores the id, because the id is appended only inside the status
     * branch.
     */
    @Throws(BroadWorksException::class)
    private fun deleteCallLog(
            callLogType: String, status: Int, logId: String, authorizationName: String, password: String, xsiServer: String) {
        var url = callLogType
        // This String shadows the Int parameter, so from here on "status" means the path segment.
        val status = callStatusToString(status)

        if (!TextUtils.isEmpty(status)) {
            url += "/$status"

            if (!TextUtils.isEmpty(logId)) {
                url += "/$logId"
            }
        }

        deleteFromDirectoryServer(url, authorizationName, password, xsiServer)
    }

    /**
     * Maps 0, 1 and 2 to received, placed and missed. It maps -1 to the empty string, which
     * deleteCallLog reads as "no status segment". Any other value throws before any request is
     * sent.
     */
    @Throws(BroadWorksException::class)
    private fun callStatusToString(status: Int): String {
        var result = ""

        when (status) {
            -1 -> {
            }
            0 -> result = "received"
            1 -> result = "placed"
            2 -> result = "missed"
            else -> throw BroadWorksException("Unknown call status!")
        }

        return result
    }

    @Throws(BroadWorksException::class)
    fun loadPersonal(authorizationName: String, password: String?, xsiServer: String): Personal {
        // Appends empty name and number query parameters and calls xsiGETConnection directly,
        // since the single-request getFromDirectoryServer has no way to add a query.
        val url = createDirectoriesXsiUrl("Personal", authorizationName, xsiServer) + "?name=&number="
        val response = xsiGETConnection(url, authorizationName, password)

        return try {
            XsiParser.parsePersonal(response)
        } catch (e: Exception) {
            throw BroadWorksException(e.message)
        }

    }

    @Throws(BroadWorksException::class)
    fun loadEnterprise(authorizationName: String, password: String, xsiServer: String, start: Int, results: Int): Enterprise {
        // start and results are always written into the query: start 1 with results 50 gives
        // "Enterprise?start=1&results=50". Unlike loadEnhancedCallLogs, -1 has no special meaning
        // here.
        val response = getFromDirectoryServer("Enterprise", authorizationName, password, xsiServer, start, results)
        return try {
            XsiParser.parseEnterprise(response)
        } catch (e: Exception) {
            throw BroadWorksException(e.message)
        }

    }

    @Throws(BroadWorksException::class)
    fun callEnterpriseNumber(phoneNumber: String, authorizationName: String, password: String?, xsiServer: String) {
        // POSTs a fixed CallStartInfo XML body to the calls/new URL built for phoneNumber; no
        // reply body is returned.
        xsiPOSTConnection(createCallXsiUrl(phoneNumber, authorizationName, xsiServer), createXsiCallNumber(), authorizationName, password)
    }

    private fun createXsiCallNumber(): String {
        // Produces the same constant XML on every call; no argument affects it.
        var result = ""
        result += "<?xml version='1.0' encoding='UTF-8'?>"
        result += "<CallStartInfo xmlns='http://schema.broadsoft.com/xsi'>"
        result += "<externalTrackingId>70:1</externalTrackingId>"
        result += "</CallStartInfo>"
        return result
    }

    private fun createCallXsiUrl(number: String, authorizationName: String, xsiServer: String): String {
        // The number goes into a query parameter and is URL-encoded as UTF-8, so "+1 23" becomes
        // "%2B1+23". authorizationName is inserted into the path unencoded.
        return getXsiServerName(xsiServer) + "/com.broadsoft.xsi-actions/v2.0/user/" + authorizationName + "/calls/new?address=" + URLEncoder.encode(number, "UTF-8")
    }

    private fun createXsiUrl(request: String, authorizationName: String, xsiServer: String): String {
        // All services/ requests share this prefix; request may carry further segments, such as
        // "BroadWorksAnywhere/Location/" followed by a number.
        return getXsiServerName(xsiServer) + "/com.broadsoft.xsi-actions/v2.0/user/" + authorizationName + "/services/" + request
    }

    private fun createDirectoriesXsiUrl(
            request: String, authorizationName: String, xsiServer: String): String {
        return getXsiServerName(xsiServer) + "/com.broadsoft.xsi-actions/v2.0/user/" + authorizationName + "/directories/" + request
    }

    private fun createDirectoriesXsiUrl(
            request: String, authorizationName: String, xsiServer: String, start: Int, results: Int): String {
        // Same path as the three-argument overload plus a start and results query, which
        // getFromDirectoryServer uses for Enterprise paging.
        return getXsiServerName(xsiServer) + "/com.broadsoft.xsi-actions/v2.0/user/" + authorizationName + "/directories/" + request + "?start=" + start + "&results=" + results
    }

    private fun getXsiServerName(xsiServer: String): String {
        var result = xsiServer
        if (!URLUtil.isNetworkUrl(xsiServer)) {
            result = "https://" + xsiServer
        }
        return result
    }

    @Throws(BroadWorksException::class)
    private fun getFromServer(request: String, authorizationName: String, password: String, xsiServer: String): String {
        var response = ""
        val xsiUrl = createXsiUrl(request, authorizationName, xsiServer)
        response = xsiGETConnection(xsiUrl, authorizationName, password)

        return response
    }

    @Throws(BroadWorksException::class)
    private fun getFromDirectoryServer(request: String, authorizationName: String, password: String, xsiServer: String): String {
        var response = ""
        val xsiUrl = createDirectoriesXsiUrl(request, authorizationName, xsiServer)
        response = xsiGETConnection(xsiUrl, authorizationName, password)

        return response
    }

    @Throws(BroadWorksException::class)
    private fun getFromDirectoryServer(
            request: String, authorizationName: String, password: String, xsiServer: String, start: Int, results: Int): String {
        var response = ""
        val xsiUrl = createDirectoriesXsiUrl(request, authorizationName, xsiServer, start, results)
        response = xsiGETConnection(xsiUrl, authorizationName, password)

        return response
    }

    @Throws(BroadWorksException::class)
    private fun deleteFromDirectoryServer(request: String, authorizationName: String, password: String, xsiServer: String) {
        // Used only by call log deletion, so the path lands under directories/.
        val xsiUrl = createDirectoriesXsiUrl(request, authorizationName, xsiServer)
        xsiDELETEConnection(xsiUrl, authorizationName, password)
    }

    /**
     * Every set method goes through here, so service settings are always written with PUT.
     */
    @Throws(BroadWorksException::class)
    private fun setToServer(request: String, xsiRequest: String, authorizationName: String, password: String, xsiServer: String) {
        val xsiUrl = createXsiUrl(request, authorizationName, xsiServer)
        xsiPUTConnection(xsiUrl, xsiRequest, authorizationName, password)
    }

    /**
     * checkAuth defaults to true. handleHttpResponse passes false only when it retries a GET after
     * a 401, and the flag goes to getBWHTTPAuthHeader.
     */
    @Throws(BroadWorksException::class)
    private fun xsiGETConnection(xsiURL: String, authorizationName: String, password: String?, checkAuth: Boolean = true): String {
        var connection: CpcHttpConnection? = null
        try {
            // The inner catch turns every failure, including a BroadWorksException from a nested
            // redirect or retry, into a new BroadWorksException carrying only the message. The
            // outer finally then disconnects.
            try {
                val url = URL(xsiURL)
                connection = Factories.getHttpClientFactory().newHttpConnection(url)
                // Only the GET helper enables setCustomCpcCertValidation; the PUT, POST and DELETE
                // helpers do not set it.
                connection!!.setCustomCpcCertValidation(true)
                // Automatic redirects are off so the 301/302/303 branch in handleHttpResponse can
                // reissue the request itself through the helper for the same method.
                connection!!.instanceFollowRedirects = false

                Log.d(TAG, ">>>>>>>>>>>> Sent to Broadsoft server:")
                Log.d(TAG, "xsiURL = $xsiURL")

                val authValue = HttpBasicUtility.getBWHTTPAuthHeader(checkAuth, authorizationName, password)
                // handleHttpAuthenticationBW returns the connection to use from here on. It is
                // reassigned so that both the response read and the finally act on that
                // connection.
                connection = HttpBasicUtility.handleHttpAuthenticationBW(connection, authValue, authorizationName, password,
                        "GET", "BriaVoip")

                return handleHttpResponse(connection!!)
            } catch (e: Exception) {
                throw BroadWorksException(e.message)
            }
        } finally {
            // Runs only after handleHttpResponse has finished any nested redirect or retry, so
            // this connection stays open until the whole chain returns.
            connection?.disconnect()
        }
    }

    @Throws(BroadWorksException::class)
    private fun xsiPUTConnection(xsiURL: String, xsiRequest: String, authorizationName: String, password: String): String {
        var connection: CpcHttpConnection? = null
        try {
            // Setup and sending are wrapped separately from reading the reply, but both paths
            // raise BroadWorksException in the same way.
            try {
                val url = URL(xsiURL)
                connection = Factories.getHttpClientFactory().newHttpConnection(url)
                connection!!.instanceFollowRedirects = false

                Log.d(TAG, ">>>>>>>>>>>> Sent to Broadsoft server:")
                Log.d(TAG, "xsiURL = $xsiURL")
                Log.d(TAG, "Content = $xsiRequest")

                // The body goes to handleHttpAuthentication to be sent, and is also passed to
                // handleHttpResponse so a redirect or 401 retry can send it again.
                connection = HttpBasicUtility.handleHttpAuthentication(connection, authorizationName, password,
                        "PUT", 0, null, true, true, xsiRequest)
            } catch (e: Exception) {
                throw BroadWorksException(e.message)
            }

            try {
                // Returns the reply body; setToServer ignores it.
                return handleHttpResponse(connection!!, xsiRequest)
            } catch (e: Exception) {
                throw BroadWorksException(e.message)
            }
        } finally {
            connection?.disconnect()
        }
    }

    @Throws(BroadWorksException::class)
    private fun xsiPOSTConnection(xsiURL: String, xsiRequest: String, authorizationName: String, password: String?) {
        var connection: CpcHttpConnection? = null

        try {
            try {
                val url = URL(xsiURL)
                connection = Factories.getHttpClientFactory().newHttpConnection(url)
                connection!!.instanceFollowRedirects = false

                Log.d(TAG, ">>>>>>>>>>>> Sent to Broadsoft server:")
                Log.d(TAG, "xsiURL = $xsiURL")
                Log.d(TAG, "Content = $xsiRequest")

                // Same argument pattern as the PUT helper, with only the method name changed.
                connection = HttpBasicUtility.handleHttpAuthentication(connection, authorizationName, password,
                        "POST", 0, null, true, true, xsiRequest)
            } catch (e: Exception) {
                throw BroadWorksException(e.message)
            }

            // Failure is reported to callers only through the exception, since this helper returns
            // nothing.
            try {
                // interested only in result code. not expecting body
                handleHttpResponse(connection!!, xsiRequest)
            } catch (e: Exception) {
                throw BroadWorksException(e.message)
            }
        } finally {
            connection?.disconnect()
        }
    }

    @Throws(BroadWorksException::class)
    private fun xsiDELETEConnection(
            xsiURL: String, authorizationName: String, password: String?): String {
        var connection: CpcHttpConnection? = null

        try {
            try {
                val url = URL(xsiURL)
                connection = Factories.getHttpClientFactory().newHttpConnection(url)
                connection!!.instanceFollowRedirects = false

                Log.d(TAG, "Sent to Broadsoft server: ")
                Log.d(TAG, "xsiURL = $xsiURL")
                // Unlike PUT and POST, the eighth and ninth arguments are false and null here,
                // with no body passed.
                connection = HttpBasicUtility.handleHttpAuthentication(
                        connection, authorizationName, password, "DELETE", 0, null, true,
                        false, null)

                return handleHttpResponse(connection!!)
            } catch (e: Exception) {
                throw BroadWorksException(e.message)
            }
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * xsiRequest defaults to "" for GET and DELETE, and that empty value is what gets logged and
     * passed on for those methods.
     */
    @Throws(Exception::class)
    private fun handleHttpResponse(connection: CpcHttpConnection, xsiRequest: String = ""): String {
        var result = ""
        val responseCode = connection.responseCode
        val responseMessage = connection.responseMessage

        Log.d(TAG, "Http response code: $responseCode; message: $responseMessage")
        Log.d(TAG, "Http xsiRequest content: $xsiRequest")
        // Redirects and retries use bWUserName and bWPassword from BriaGraph.broadWorksModule, not
        // the credentials the original caller passed.
        val authorizationName = BriaGraph.broadWorksModule.bWUserName
        val password = BriaGraph.broadWorksModule.bWPassword

        try {
            // Any status other than 401 ends a retry sequence, so a later 401 on any URL gets its
            // one retry again.
            if (responseCode != 401) {
                lastAuthUrl = ""
            }

            // Implementing redirect if server returns response code 301, 302 or 303
            if (responseCode == 303 || responseCode == 301 || responseCode == 302) {
                // A Location starting with "/" is resolved against the request URL, keeping its
                // scheme and host and replacing the path. Any other value is used as given.
                var location = connection.getHeaderField("Location")
                if (location.startsWith("/")) {
                    location = URL(connection.url, location).toString()
                }

                Log.d(TAG, "redirected url=$location")

                // try to redirect to url in location header
                if (connection.requestMethod.equals("POST", ignoreCase = true)) {
                    // The redirect is re-sent with the original method. A method other than these
                    // four falls through to the error-stream check below.
                    xsiPOSTConnection(location, xsiRequest, authorizationName, password)
                } else if (connection.requestMethod.equals("GET", ignoreCase = true)) {
                    return xsiGETConnection(location, authorizationName, password)
                } else if (connection.requestMethod.equals("DELETE", ignoreCase = true)) {
                    return xsiDELETEConnection(location, authorizationName, password)
                } else if (connection.requestMethod.equals("PUT", ignoreCase = true)) {
                    return xsiPUTConnection(location, xsiRequest, authorizationName, password)
                }
            } else if (responseCode == 200 || responseCode == 201) {
                // Only 200 and 201 read a body, and that body becomes the string the upstream
                // parsers receive.
                result = HttpBasicUtility.readFromInputStream(connection.inputStream)

                // The logging is guarded separately so a logging failure cannot discard a body
                // that was already read.
                try {
                    Log.d(TAG, "Http response body: [$result]")
                } catch (e: Exception) {
                    Log.e(TAG, e.message)
                }

                return result
            } else if (responseCode == 401) {
                // A second 401 for the same URL, compared ignoring case, stops the retries: the
                // marker is cleared and an empty string is returned to the caller. Example: GET U
                // gets 401, so lastAuthUrl becomes U and GET U is retried; that retry also gets
                // 401, U matches, and "" is returned.
                if (lastAuthUrl.equals(connection.url.toString(), ignoreCase = true)) {
                    lastAuthUrl = ""
                    return result
                }

                // Recorded before the retry so the nested call's own 401 finds it and does not
                // retry a second time.
                lastAuthUrl = connection.url.toString()
                if (connection.requestMethod.equals("POST", ignoreCase = true)) {
                    xsiPOSTConnection(connection.url.toString(), xsiRequest, authorizationName, password)
                    return result
                } else if (connection.requestMethod.equals("DELETE", ignoreCase = true)) {
                    return xsiDELETEConnection(connection.url.toString(), authorizationName, password)
                } else if (connection.requestMethod.equals("PUT", ignoreCase = true)) {
                    return xsiPUTConnection(connection.url.toString(), xsiRequest, authorizationName, password)
                }
                // Any method other than POST, DELETE or PUT is retried as GET with checkAuth set
                // to false.
                return xsiGETConnection(connection.url.toString(), authorizationName, password, false)
            }

            // For any other status, the error stream, if present, is parsed into ErrorInfo and its
            // summary becomes the exception message. With no error stream, the method returns the
            // empty result.
            val errorStream = connection.errorStream
            if (errorStream != null) {
                val errorInfo: ErrorInfo = XsiParser
                        .parseErrorInfo(HttpBasicUtility.readFromInputStream(errorStream))
                Log.e(TAG, "Http response error: [$errorInfo]")
                throw Exception(errorInfo.summary)
            }
        } catch (e: Exception) {
            // Logs the exception and rethrows it unchanged; the connection helpers then wrap it
            // into BroadWorksException.
            Log.e(TAG, e.message)
            throw e
        }

        return result
    }
}
