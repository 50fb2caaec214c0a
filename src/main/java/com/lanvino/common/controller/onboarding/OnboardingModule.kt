package com.lanvino.common.controller.onboarding

import android.Manifest
import android.annotation.SuppressLint
import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings.Secure
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.LocalString
import com.lanvino.common.util.Log
import com.lanvino.common.util.SyncObservableDelegate
import com.lanvino.common.util.Utils
import com.lanvino.common.util.http.HttpBasicUtility
import com.lanvino.common.util.http.v2.CpcHttpConnection
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * The onboarding web page (the UrlToOnboardingWebPage setting) and the device registration it
 * may need (FeatureDeviceRegistration).
 *
 * registerDevice() registers this device with the onboarding server: POST <page>/devices with
 * the device id, the phone number when the phone permission allows reading it, the app version
 * and the platform, as a form. 2xx completes the registration; 403 means the server refuses more
 * devices (the activation limit), after which no more attempts are made; any other answer or a
 * network error lets a new attempt start only after [RETRY_DELAY_SECONDS]. Observers hear each
 * result on the main thread.
 *
 * handleOnboardingUri() takes the links the page follows: a link that carries provisioning
 * credentials (username and password, optionally server) stores them and starts the provisioning
 * login; other web links are handed back to the page to load (fireReloadWebView); any other link
 * (tel:, mailto:...) goes to the app the system picks for it.
 */
class OnboardingModule(private val application: Application) {

    interface IObserver {
        fun onRegisterDeviceResult(result: Boolean)

        fun fireReloadWebView(url: String)
    }

    private val observers = SyncObservableDelegate<IObserver>()
    val observable: IObservable<IObserver> get() = observers

    private val mainHandler = Handler(Looper.getMainLooper())
    private val worker: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "Onboarding").apply { isDaemon = true }
    }

    /** True once the server accepted this device. */
    @Volatile
    var isRegisterDeviceComplete = false
        private set

    @Volatile
    private var registering = false

    @Volatile
    private var refused = false

    /** When the last attempt failed, the time before which no new attempt starts. */
    @Volatile
    private var retryNotBefore = 0L

    /** True while a registration request is on its way, so the page waits for its result. */
    fun waitingIdForOnboarding(): Boolean = registering

    fun registerDevice() {
        if (isRegisterDeviceComplete || registering) return
        if (refused) {
            Log.i(TAG, "The server refused this device (activation limit), not registering again")
            return
        }
        val url = onboardingUrl()
        if (url.isEmpty()) {
            Log.w(TAG, "No onboarding page configured, cannot register the device")
            notifyResult(false)
            return
        }
        registering = true
        val delay = (retryNotBefore - System.currentTimeMillis()).coerceAtLeast(0)
        worker.schedule({ register(url) }, delay, TimeUnit.MILLISECONDS)
    }

    fun handleOnboardingUri(url: String) {
        val uri = Uri.parse(url)
        val username = uri.queryParam(PARAM_USERNAME)
        val password = uri.queryParam(PARAM_PASSWORD)
        when {
            !username.isNullOrEmpty() && !password.isNullOrEmpty() -> logIn(username, password, uri.queryParam(PARAM_SERVER))
            uri.scheme.equals("http", true) || uri.scheme.equals("https", true) ->
                observers.notifyObservers { it.fireReloadWebView(url) }
            else -> openOutside(uri)
        }
    }

    fun destroy() {
        mainHandler.removeCallbacksAndMessages(null)
        worker.shutdownNow()
    }

    private fun register(url: String) {
        var result = false
        try {
            val (code, body) = post(Uri.parse(url).buildUpon().appendPath("devices").build().toString(), deviceForm())
            when {
                code in 200..299 -> {
                    result = true
                    isRegisterDeviceComplete = true
                    Log.i(TAG, "Device registered")
                }
                code == HttpURLConnection.HTTP_FORBIDDEN -> {
                    refused = true
                    Log.w(TAG, "The server refused the device: $body")
                }
                else -> Log.w(TAG, "Device registration answered HTTP $code")
            }
        } catch (e: Exception) {
            Log.w(TAG, "Device registration failed", e)
        }
        if (!result) {
            retryNotBefore = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(RETRY_DELAY_SECONDS)
        }
        registering = false
        notifyResult(result)
    }

    private fun notifyResult(result: Boolean) {
        mainHandler.post { observers.notifyObservers { it.onRegisterDeviceResult(result) } }
    }

    private fun logIn(username: String, password: String, server: String?) {
        val settings = BriaGraph.settings
        val serverUrl = if (server.isNullOrEmpty()) settings.getStr(ESetting.ProvisioningServerUrl) else server
        val transaction = settings.startTransaction()
        transaction.set(ESetting.ProvisioningUsername, username)
        transaction.set(ESetting.ProvisioningPassword, password)
        transaction.set(ESetting.ProvisioningServerUrl, serverUrl)
        transaction.commitUpdates()
        Log.i(TAG, "Onboarding link gave the login of $username, logging in")
        BriaGraph.provisioning.logIn(username, password, serverUrl)
    }

    private fun openOutside(uri: Uri) {
        try {
            application.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            Log.w(TAG, "Nothing opens $uri")
        }
    }

    private fun onboardingUrl(): String =
        LocalString.getBrandedString(application, BriaGraph.settings.getStr(ESetting.UrlToOnboardingWebPage))

    private fun deviceForm(): String {
        val params = LinkedHashMap<String, String?>()
        params["deviceId"] = Secure.getString(application.contentResolver, Secure.ANDROID_ID)
        params["phoneNumber"] = phoneNumber()
        params["version"] = Utils.Build.getFullVersion(application)
        params["platform"] = "android"
        return HttpBasicUtility.getQuery(params)
    }

    /** The line's number, when the phone permission allows reading it and the SIM knows it. */
    @SuppressLint("MissingPermission", "HardwareIds")
    private fun phoneNumber(): String? {
        if (ContextCompat.checkSelfPermission(application, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return null
        }
        val telephony = application.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager ?: return null
        return try {
            telephony.line1Number
        } catch (e: SecurityException) {
            null
        }
    }

    private fun post(url: String, form: String): Pair<Int, String> {
        val connection = CpcHttpConnection(URL(url))
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.doInput = true
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
            HttpBasicUtility.writeToOutputStream(connection.outputStream, form)
            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            return code to (stream?.let { HttpBasicUtility.readFromInputStream(it) } ?: "")
        } finally {
            connection.disconnect()
        }
    }

    private fun Uri.queryParam(name: String): String? =
        if (isHierarchical) getQueryParameter(name) else null

    companion object {
        private const val TAG = "OnboardingModule"

        /**
         * The key of the flag (in the login activity's extras and the onboarding screen's saved
         * state) that the device activation limit was reached, so the page cannot be used.
         */
        const val DEVICE_ACTIVATION_LIMIT = "DEVICE_ACTIVATION_LIMIT"

        private const val PARAM_USERNAME = "username"
        private const val PARAM_PASSWORD = "password"
        private const val PARAM_SERVER = "server"

        private const val TIMEOUT_MS = 15000
        private const val RETRY_DELAY_SECONDS = 30L
    }
}
