package com.lanvino.common.util.http.v2

import com.lanvino.common.util.Log
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/**
 * One HTTP(S) request to a server named by the settings, over java.net's HttpURLConnection, with
 * the app's optional certificate validation (see setCustomCpcCertValidation).
 */
class CpcHttpConnection(val url: URL) {

    private val connection: HttpURLConnection = url.openConnection() as HttpURLConnection

    /** Whether this connection checks certificates against the device's full CA store. */
    var isCustomCpcCertValidation: Boolean = false
        private set

    var requestMethod: String
        get() = connection.requestMethod
        set(value) {
            connection.requestMethod = value
        }
    var connectTimeout: Int
        get() = connection.connectTimeout
        set(value) {
            connection.connectTimeout = value
        }
    var readTimeout: Int
        get() = connection.readTimeout
        set(value) {
            connection.readTimeout = value
        }
    var doInput: Boolean
        get() = connection.doInput
        set(value) {
            connection.doInput = value
        }
    var doOutput: Boolean
        get() = connection.doOutput
        set(value) {
            connection.doOutput = value
        }
    var instanceFollowRedirects: Boolean
        get() = connection.instanceFollowRedirects
        set(value) {
            connection.instanceFollowRedirects = value
        }

    val responseCode: Int get() = connection.responseCode
    val responseMessage: String? get() = connection.responseMessage
    val inputStream: InputStream get() = connection.inputStream
    val outputStream: OutputStream get() = connection.outputStream
    /** The body of an error response, or null when there is none. */
    val errorStream: InputStream? get() = connection.errorStream

    fun setRequestProperty(key: String, value: String?) = connection.setRequestProperty(key, value)

    /** The header's value, null when the response has no such header (left as Java's type). */
    fun getHeaderField(name: String) = connection.getHeaderField(name)

    /** Every value of a response header (a server may send several WWW-Authenticate). */
    internal fun getHeaderFieldValues(name: String): List<String> =
            connection.headerFields.entries.firstOrNull { it.key != null && it.key.equals(name, ignoreCase = true) }?.value
                    ?: emptyList()

    fun connect() = connection.connect()

    fun disconnect() = connection.disconnect()

    /**
     * When on, an https connection trusts the device's whole CA store, the certificate
     * authorities the user or the device administrator installed included (as company servers
     * often need), instead of only the system ones. Certificates and host names are still checked.
     * Must be set before the connection is made; no effect on plain http.
     */
    fun setCustomCpcCertValidation(enabled: Boolean) {
        isCustomCpcCertValidation = enabled
        val https = connection as? HttpsURLConnection ?: return
        if (!enabled) {
            https.sslSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
            return
        }
        try {
            val store = KeyStore.getInstance("AndroidCAStore")
            store.load(null, null)
            val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            trust.init(store)
            val context = SSLContext.getInstance("TLS")
            context.init(null, trust.trustManagers, null)
            https.sslSocketFactory = context.socketFactory
        } catch (e: Exception) {
            // Without the device store the platform's default validation stays in force.
            Log.w(TAG, "Device CA store not available, default certificate validation kept", e)
        }
    }

    private companion object {
        const val TAG = "CpcHttpConnection"
    }
}
