package com.lanvino.common.util.http

import android.util.Base64
import com.lanvino.common.util.Log
import com.lanvino.common.util.http.v2.CpcHttpConnection
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale

/**
 * Small HTTP helpers for the app's requests to servers named by the settings: form queries,
 * bodies, and HTTP authentication (Basic, and Digest as in RFC 2617 / 7616 with MD5).
 */
object HttpBasicUtility {
    private const val TAG = "HttpBasicUtility"
    private const val HTTP_UNAUTHORIZED = 401

    /** "a=1&b=x+y": names and values URL-encoded as UTF-8, null values as empty. */
    @JvmStatic
    fun getQuery(params: Map<String, String?>): String =
            params.entries.joinToString("&") { (name, value) ->
                URLEncoder.encode(name, "UTF-8") + "=" + URLEncoder.encode(value.orEmpty(), "UTF-8")
            }

    /** Reads the whole stream as UTF-8 text and closes it. */
    @JvmStatic
    fun readFromInputStream(input: InputStream): String = input.use {
        val buffer = ByteArrayOutputStream()
        it.copyTo(buffer)
        String(buffer.toByteArray(), Charsets.UTF_8)
    }

    /** Writes the text as UTF-8, then flushes and closes the stream. */
    @JvmStatic
    fun writeToOutputStream(output: OutputStream, data: String) {
        output.use {
            it.write(data.toByteArray(Charsets.UTF_8))
            it.flush()
        }
    }

    /**
     * After a request was sent: when the server answered 401 with a challenge, the Authorization
     * value to send the request again with (Digest preferred over Basic); "" otherwise.
     */
    @JvmStatic
    fun getAuthorizationRequest(connection: CpcHttpConnection, username: String?, password: String?): String {
        if (connection.responseCode != HTTP_UNAUTHORIZED) {
            return ""
        }
        val challenges = connection.getHeaderFieldValues("WWW-Authenticate")
        val digest = challenges.firstOrNull { it.trim().startsWith("Digest", ignoreCase = true) }
        if (digest != null) {
            return digestAuthorization(digest, username.orEmpty(), password.orEmpty(), connection.requestMethod,
                    requestUri(connection), newClientNonce())
        }
        if (challenges.any { it.trim().startsWith("Basic", ignoreCase = true) }) {
            return basicAuthorization(username.orEmpty(), password.orEmpty())
        }
        Log.w(TAG, "401 without a known challenge from ${connection.url.host}")
        return ""
    }

    /**
     * The Authorization value for the XSI server: with checkAuth the credentials are sent at once
     * as Basic; without it null, so the request first takes the server's challenge (used again
     * after the server refused the Basic credentials).
     */
    @JvmStatic
    fun getBWHTTPAuthHeader(checkAuth: Boolean, name: String, password: String?): String? =
            if (checkAuth) basicAuthorization(name, password.orEmpty()) else null

    /**
     * Sends a bodiless request to the XSI server with the given Authorization value. Without one,
     * the request is sent, and when the server challenges it, sent again on a new connection with
     * the answer to the challenge. Returns the connection that holds the response to read.
     */
    @JvmStatic
    fun handleHttpAuthenticationBW(connection: CpcHttpConnection, authValue: String?, name: String, password: String?,
                                   method: String, userAgent: String): CpcHttpConnection {
        val headers = mapOf("User-Agent" to userAgent)
        prepare(connection, method, 0, headers, doInput = true, doOutput = false)
        if (authValue != null) {
            connection.setRequestProperty("Authorization", authValue)
            connection.connect()
            return connection
        }
        return sendWithChallenge(connection, name, password, method, 0, headers, true, false, null)
    }

    /**
     * Sends the request (method, timeout in ms with 0 for the default, extra headers, body when
     * doOutput) and answers an authentication challenge once, on a new connection. Returns the
     * connection that holds the response to read.
     */
    @JvmStatic
    fun handleHttpAuthentication(connection: CpcHttpConnection, name: String, password: String?, method: String,
                                 timeout: Int, headers: Map<String, String>?, doInput: Boolean, doOutput: Boolean,
                                 body: String?): CpcHttpConnection {
        prepare(connection, method, timeout, headers, doInput, doOutput)
        return sendWithChallenge(connection, name, password, method, timeout, headers, doInput, doOutput, body)
    }

    private fun sendWithChallenge(connection: CpcHttpConnection, name: String, password: String?, method: String,
                                  timeout: Int, headers: Map<String, String>?, doInput: Boolean, doOutput: Boolean,
                                  body: String?): CpcHttpConnection {
        send(connection, doOutput, body)
        val authorization = getAuthorizationRequest(connection, name, password)
        if (authorization.isEmpty()) {
            return connection
        }
        connection.disconnect()
        val retry = CpcHttpConnection(connection.url)
        retry.setCustomCpcCertValidation(connection.isCustomCpcCertValidation)
        retry.instanceFollowRedirects = connection.instanceFollowRedirects
        prepare(retry, method, timeout, headers, doInput, doOutput)
        retry.setRequestProperty("Authorization", authorization)
        send(retry, doOutput, body)
        return retry
    }

    private fun prepare(connection: CpcHttpConnection, method: String, timeout: Int, headers: Map<String, String>?,
                        doInput: Boolean, doOutput: Boolean) {
        connection.requestMethod = method
        if (timeout > 0) {
            connection.connectTimeout = timeout
            connection.readTimeout = timeout
        }
        headers?.forEach { (key, value) -> connection.setRequestProperty(key, value) }
        connection.doInput = doInput
        connection.doOutput = doOutput
    }

    private fun send(connection: CpcHttpConnection, doOutput: Boolean, body: String?) {
        if (doOutput && body != null) {
            connection.setRequestProperty("Content-Type", "application/xml; charset=UTF-8")
            writeToOutputStream(connection.outputStream, body)
        }
        connection.connect()
    }

    internal fun basicAuthorization(name: String, password: String): String =
            "Basic " + Base64.encodeToString("$name:$password".toByteArray(Charsets.UTF_8), Base64.NO_WRAP)

    /**
     * The Digest answer to a challenge, for qop "auth" when the server offers it (else the
     * RFC 2069 form), with MD5 or MD5-sess.
     */
    internal fun digestAuthorization(challenge: String, name: String, password: String, method: String, uri: String,
                                     clientNonce: String): String {
        val params = parseChallenge(challenge.trim().substring("Digest".length))
        val realm = params["realm"].orEmpty()
        val nonce = params["nonce"].orEmpty()
        val algorithm = params["algorithm"] ?: "MD5"
        val qop = params["qop"]?.split(',')?.map { it.trim() }?.firstOrNull { it.equals("auth", ignoreCase = true) }
        val nonceCount = "00000001"
        var ha1 = md5("$name:$realm:$password")
        if (algorithm.equals("MD5-sess", ignoreCase = true)) {
            ha1 = md5("$ha1:$nonce:$clientNonce")
        }
        val ha2 = md5("$method:$uri")
        val response = if (qop != null) md5("$ha1:$nonce:$nonceCount:$clientNonce:$qop:$ha2") else md5("$ha1:$nonce:$ha2")
        val header = StringBuilder("Digest username=\"$name\", realm=\"$realm\", nonce=\"$nonce\", uri=\"$uri\"")
        if (qop != null) {
            header.append(", qop=$qop, nc=$nonceCount, cnonce=\"$clientNonce\"")
        }
        header.append(", response=\"$response\"")
        params["opaque"]?.let { header.append(", opaque=\"$it\"") }
        header.append(", algorithm=$algorithm")
        return header.toString()
    }

    /** name=value pairs, values quoted or not, commas inside quotes kept. */
    private fun parseChallenge(text: String): Map<String, String> {
        val params = HashMap<String, String>()
        val pattern = Regex("""([A-Za-z0-9_-]+)\s*=\s*(?:"((?:[^"\\]|\\.)*)"|([^,\s]*))""")
        for (match in pattern.findAll(text)) {
            val value = match.groups[2]?.value?.replace("\\\"", "\"") ?: match.groups[3]?.value.orEmpty()
            params[match.groupValues[1].lowercase(Locale.ROOT)] = value
        }
        return params
    }

    private fun requestUri(connection: CpcHttpConnection): String = connection.url.file.ifEmpty { "/" }

    private fun newClientNonce(): String {
        val bytes = ByteArray(8)
        SecureRandom().nextBytes(bytes)
        return bytes.joinToString("") { String.format("%02x", it) }
    }

    private fun md5(text: String): String =
            MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8)).joinToString("") { String.format("%02x", it) }
}
