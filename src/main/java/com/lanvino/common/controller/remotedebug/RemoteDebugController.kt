/*
 * Keeps one help-desk session at a time; its progress is held in currentConnectionStatus, which
 * only report changes and which every observer callback carries. start and disconnect run on the
 * caller's thread, and they only change the status and queue work. Opening, polling, running
 * commands, sending answers and closing all run on the single worker thread, so commands execute
 * one at a time in the order received. sessionUrl is set once the server names a session and is
 * cleared by disconnect or by a remote end; polling and answering check it first. Moving the
 * status away from CONNECTING while the opening request is out cancels that session.
 */
package com.lanvino.common.controller.remotedebug

import android.content.Context
import com.lanvino.common.controller.ClientConfig
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.Log
import com.lanvino.common.util.SyncObservableDelegate
import com.lanvino.common.util.http.HttpBasicUtility
import com.lanvino.common.util.http.v2.CpcHttpConnection
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Help-desk (remote debug) session with the server the RemoteDebugUrl setting names.
 *
 * start() opens a session (POST <url>/sessions with the device summary, answered with the session
 * id), then polls for console commands (GET <url>/sessions/<id>/commands, one command a line) and
 * posts each answer (POST <url>/sessions/<id>/responses). 401/403 means the server refuses the
 * device, 404/410 while polling that it ended the session; disconnect() ends it (DELETE).
 * Network work runs on one background thread; observers hear every status change.
 */
class RemoteDebugController(
        private val accounts: IAccounts,
        private val settings: () -> Settings) {

    private val observers = SyncObservableDelegate<IRemoteDebugCtrlObserver>()
    val observable: IObservable<IRemoteDebugCtrlObserver> get() = observers

    /**
     * A daemon thread, so it does not keep the process alive; a single thread, so polls and
     * commands never overlap.
     */
    private val worker: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "RemoteDebug").apply { isDaemon = true }
    }

    /**
     * Written only by report; volatile because the caller's thread and the worker both read and
     * write it.
     */
    @Volatile
    var currentConnectionStatus: EHdaConnectionStatus = EHdaConnectionStatus.DISCONNECTED
        private set

    /**
     * Non-null only between an accepted session and its end; clearing it stops polls and answers.
     */
    @Volatile
    private var sessionUrl: String? = null
    private var polling: ScheduledFuture<*>? = null

    /**
     * Counts both session states; CONNECTING does not count.
     */
    fun isConnected(): Boolean =
            currentConnectionStatus == EHdaConnectionStatus.READY_TO_CONNECT_TO_CONSOLE ||
                    currentConnectionStatus == EHdaConnectionStatus.CONNECTED_TO_CONSOLE

    fun start() {
        // A second start while a session is open or being opened does nothing.
        if (isConnected() || currentConnectionStatus == EHdaConnectionStatus.CONNECTING) return
        val settings = settings()
        // Trailing slashes are removed, so a URL ending in "/debug/" gives ".../debug/sessions"
        // with a single slash.
        val serverUrl = settings.getStr(ESetting.RemoteDebugUrl).orEmpty().trimEnd('/')
        // A switched-off feature or an empty URL is reported as a remote end, without any network
        // request.
        if (!settings.getBool(ESetting.FeatureRemoteDebug) || serverUrl.isEmpty()) {
            report(EHdaConnectionStatus.DISCONNECTED_REMOTELY, EType.INFO, "Remote debug is not configured")
            return
        }
        // Reported before the work is queued, so a repeated start in between is ignored and a
        // disconnect in between can cancel the session.
        report(EHdaConnectionStatus.CONNECTING, EType.INFO, "Connecting to $serverUrl")
        worker.execute { openSession(serverUrl) }
    }

    fun disconnect() {
        // With no session yet: while the opening request is out, only the status moves to
        // DISCONNECTED, and openSession then deletes whatever the server opens; in any other state
        // nothing happens.
        val session = sessionUrl ?: run {
            if (currentConnectionStatus == EHdaConnectionStatus.CONNECTING) report(EHdaConnectionStatus.DISCONNECTED, EType.INFO, "Disconnected")
            return
        }
        // The session is cleared before the DELETE is queued, so a poll that runs afterwards finds
        // no session and returns.
        stopPolling()
        sessionUrl = null
        report(EHdaConnectionStatus.DISCONNECTED, EType.INFO, "Disconnected")
        // The DELETE runs on the worker; a failure there is only logged, because the status
        // already reads DISCONNECTED.
        worker.execute {
            try {
                request("DELETE", session, null)
            } catch (e: Exception) {
                Log.w(TAG, "Closing the session failed", e)
            }
        }
    }

    /** Sends one answer to the console; the text goes as it is (callers cut it to size). */
    fun sendResponse(response: String) {
        // Runs on the calling thread; when called from execute, that is the worker.
        val session = sessionUrl ?: throw RemoteDebugException("No remote debug session")
        val (code, _) = request("POST", "$session/responses", response)
        // Any non-2xx status throws, and execute reports that as an ERROR command message.
        if (code !in 200..299) throw RemoteDebugException("The server refused the response: HTTP $code")
    }

    fun destroy() {
        // shutdown still runs the DELETE that disconnect queued but accepts no new work.
        disconnect()
        worker.shutdown()
    }

    private fun openSession(serverUrl: String) {
        try {
            // The body is the device summary (platform and license text); the answer body is the
            // session id.
            val (code, body) = request("POST", "$serverUrl/sessions", deviceSummary())
            when {
                // Checked first: the user disconnected meanwhile, so a session the server opened
                // anyway is deleted; only a failure of that DELETE reaches the catch below.
                currentConnectionStatus != EHdaConnectionStatus.CONNECTING -> {
                    if (code in 200..299 && body.isNotBlank()) request("DELETE", "$serverUrl/sessions/${body.trim()}", null)
                }
                // The help desk screen redraws on INFO and shows the message of a remote end.
                code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN ->
                    report(EHdaConnectionStatus.DISCONNECTED_REMOTELY, EType.INFO, "The server refused this device (HTTP $code)")
                // A 2xx answer with an empty body counts as no session and falls through to the
                // last branch.
                code in 200..299 && body.isNotBlank() -> {
                    // The id is trimmed, so the body "abc\n" gives <url>/sessions/abc; it is set
                    // before report, so observers already see an open session.
                    sessionUrl = "$serverUrl/sessions/${body.trim()}"
                    report(EHdaConnectionStatus.READY_TO_CONNECT_TO_CONSOLE, EType.INFO, "Waiting for the help desk")
                    // The first poll runs at once, then each one starts 3 seconds after the
                    // previous one ends, so a slow poll that runs commands never overlaps the
                    // next.
                    polling = worker.scheduleWithFixedDelay({ poll() }, 0, POLL_SECONDS, TimeUnit.SECONDS)
                }
                else -> report(EHdaConnectionStatus.DISCONNECTED_REMOTELY, EType.INFO, "The server did not open a session (HTTP $code)")
            }
        } catch (e: Exception) {
            // Any failure, including a missing application context in deviceSummary, ends as a
            // remote end with its message.
            Log.w(TAG, "Opening the session failed", e)
            report(EHdaConnectionStatus.DISCONNECTED_REMOTELY, EType.INFO, "Cannot reach the server: ${e.message}")
        }
    }

    private fun poll() {
        // A disconnect or a remote end has cleared the session; a run that was already queued
        // returns here.
        val session = sessionUrl ?: return
        try {
            val (code, body) = request("GET", "$session/commands", null)
            when {
                // 404 or 410 means the server has closed the session, so polling stops for good.
                code == HttpURLConnection.HTTP_NOT_FOUND || code == HttpURLConnection.HTTP_GONE -> {
                    stopPolling()
                    sessionUrl = null
                    report(EHdaConnectionStatus.DISCONNECTED_REMOTELY, EType.INFO, "The help desk ended the session")
                }
                // Each non-blank line is one trimmed command, run in order; for example
                // "accounts\n\n network verbose " runs accounts, then network with the argument
                // verbose.
                code in 200..299 -> body.lines().map { it.trim() }.filter { it.isNotEmpty() }.forEach { execute(it) }
                else -> Log.w(TAG, "Polling answered HTTP $code")
            }
        } catch (e: Exception) {
            // Caught so that the scheduled task keeps running; an exception escaping it would stop
            // scheduleWithFixedDelay from running it again.
            Log.w(TAG, "Polling failed", e)
        }
    }

    private fun execute(command: String) {
        // The first command of a session marks the console as connected; later commands leave the
        // status alone.
        if (currentConnectionStatus != EHdaConnectionStatus.CONNECTED_TO_CONSOLE) {
            report(EHdaConnectionStatus.CONNECTED_TO_CONSOLE, EType.INFO, "The help desk is connected")
        }
        try {
            val context = appContext()
            // The verb is the text before the first space, lower-cased, and the argument is the
            // rest, trimmed, or empty when there is no space; "Network verbose" gives network and
            // verbose.
            val verb = command.substringBefore(' ').lowercase()
            val argument = command.substringAfter(' ', "").trim()
            when (verb) {
                "accounts" -> sendResponse(RemoteDebugUtils.getAccountString(accounts) +
                        RemoteDebugUtils.getAccountsFailedRegistrationsString(accounts))
                "provisioning" -> sendResponse(RemoteDebugUtils.getProvisioningString(settings()))
                "license" -> sendResponse(RemoteDebugUtils.getLicenseInfoString(context))
                "purchases" -> sendResponse(RemoteDebugUtils.getAppPurchasesString())
                "network" -> sendResponse(RemoteDebugUtils.getNetworkInfoString(context, argument == "verbose") +
                        RemoteDebugUtils.getQualityOfServiceString(settings()))
                "usage" -> sendResponse(RemoteDebugUtils.getNetworkUsageString())
                "audio" -> sendResponse(RemoteDebugUtils.getAudioOutputString(context))
                "platform" -> sendResponse(RemoteDebugUtils.getPlatformInfoString(context))
                "calls" -> sendResponse(RemoteDebugUtils.callHistoryString())
                "recordings" -> sendResponse(RemoteDebugUtils.listOfRecordedCallsString(context))
                "file" -> RemoteDebugUtils.readFile(this, argument)
                else -> sendResponse("Unknown command: $command")
            }
            // Reported only after the answer went out. If any step throws, ERROR is reported
            // instead, and the next command still runs.
            notifyObservers(RemoteDebugStatusMessage(ECategory.COMMAND, EType.INFO, command, true))
        } catch (e: Exception) {
            Log.w(TAG, "Command '$command' failed", e)
            notifyObservers(RemoteDebugStatusMessage(ECategory.COMMAND, EType.ERROR, "$command: ${e.message}", true))
        }
    }

    private fun deviceSummary(): String {
        val context = appContext()
        return RemoteDebugUtils.getPlatformInfoString(context) + RemoteDebugUtils.getLicenseInfoString(context)
    }

    /**
     * Throws when ClientConfig has no application context; openSession and execute turn that into
     * their failure reports.
     */
    private fun appContext(): Context = ClientConfig.get().applicationContext
            ?: throw RemoteDebugException("The application has not registered its configuration")

    private fun stopPolling() {
        // false lets a poll that is already running finish its commands rather than being
        // interrupted.
        polling?.cancel(false)
        polling = null
    }

    private fun report(status: EHdaConnectionStatus, type: EType, message: String) {
        // The status is set before notifying, so the message and the status passed with it agree.
        currentConnectionStatus = status
        Log.i(TAG, "$status: $message")
        notifyObservers(RemoteDebugStatusMessage(ECategory.REMOTE_DEBUG, type, message, isConnected()))
    }

    private fun notifyObservers(message: RemoteDebugStatusMessage) {
        // Read once, so every observer gets the same status even if another thread reports
        // meanwhile.
        val status = currentConnectionStatus
        observers.notifyObservers { it.onStatusChanged(message, status) }
    }

    /** One HTTP exchange; answers the status code and the body (the error body on failure). */
    private fun request(method: String, url: String, body: String?): Pair<Int, String> {
        val connection = CpcHttpConnection(URL(url))
        try {
            connection.requestMethod = method
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.doInput = true
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8")
                HttpBasicUtility.writeToOutputStream(connection.outputStream, body)
            }
            val code = connection.responseCode
            // A non-2xx answer is read from the error stream, which may be absent; the body is
            // then empty.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            return code to (stream?.let { HttpBasicUtility.readFromInputStream(it) } ?: "")
        } finally {
            connection.disconnect()
        }
    }

    private companion object {
        const val TAG = "RemoteDebugController"
        /**
         * Seconds between the end of one poll and the start of the next.
         */
        const val POLL_SECONDS = 3L
        /**
         * Connect and read timeouts, 15 seconds each.
         */
        const val TIMEOUT_MS = 15000
    }
}

/**
 * Short names for the message's nested enums, visible only in this file.
 */
private typealias ECategory = RemoteDebugStatusMessage.ECategory
private typealias EType = RemoteDebugStatusMessage.EType
