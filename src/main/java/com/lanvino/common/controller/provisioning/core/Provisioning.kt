/*
 * Runs each log-in or refresh as one task on a single background thread, and posts every outcome
 * to the observers on the main thread. A session counter ties the steps together. logIn and
 * triggerRefresh capture it when they queue a task, fetch checks it again under the object's lock
 * before it applies anything, and logOut raises it under the same lock. A fetch that overlaps a
 * log-out is therefore dropped whole, never half applied. The whole answer is parsed before any
 * setting or account is written. The last Provisioning constructed is the one get() returns.
 */
package com.lanvino.common.controller.provisioning.core

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Xml
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.AccountTemplate
import com.lanvino.common.controller.settings.branding.EAccTemplateType
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.Log
import org.xmlpull.v1.XmlPullParser
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Logs in to the provisioning server at the URL the caller gives (ESetting.ProvisioningServerUrl):
 * an HTTP POST of username and password as a form. A 200 answer carries XML with
 * `<setting name="ESettingName" value="..."/>` elements, which are written to the settings, and
 * `<account type="Sip|Xmpp|...">` elements holding `<setting name="EAccountSettingName" .../>`
 * elements, each made into an account (unless it exists already); any other status, a network
 * failure or an unreadable answer is a ProvisioningError and leaves the state LoggedOut. The
 * log-in state survives a restart. The accounts are marked Provisioned (EAccountSetting.TemplateType)
 * and a log-out deletes them.
 */
class Provisioning(private val context: Context) : IProvisioning {

    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * Copy-on-write, so an observer may attach or detach while a posted notification is iterating;
     * addIfAbsent keeps each observer only once.
     */
    private val observers = CopyOnWriteArrayList<IProvisioningObserver>()
    /**
     * A single thread, so queued fetches run one after another in the order they were queued.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Restored from the saved flag, so after a restart the state is LoggedIn or LoggedOut, never
     * LoggingIn; volatile because the worker writes it and callers read it.
     */
    @Volatile
    private var state: EProvisioningState =
        if (prefs.getBoolean(KEY_LOGGED_IN, false)) EProvisioningState.LoggedIn else EProvisioningState.LoggedOut

    /**
     * Raised only by logOut; each queued task and each fetch compares its captured value with it,
     * so work begun before a log-out is discarded.
     */
    @Volatile
    private var session = 0
    /**
     * The session of the fetch that is running, used only on the worker; fail compares it with
     * session so that it stays silent after a log-out.
     */
    private var fetchSession = 0

    init {
        instance = this
    }

    override fun getLoginState(): EProvisioningState = state

    override fun logIn(username: String, password: String, serverUrl: String) {
        // Observers hear LoggingIn before the request starts; the credentials go straight to the
        // fetch and are not written to the settings here.
        setState(EProvisioningState.LoggingIn)
        val current = session
        // Skipped when logOut ran between queueing and running.
        worker.execute { if (current == session) fetch(username, password, serverUrl) }
    }

    override fun triggerRefresh() {
        // Only a logged-in state is refreshed; during LoggingIn or LoggedOut this does nothing.
        if (state != EProvisioningState.LoggedIn) return
        // The stored credentials and URL are read now, on the calling thread, not when the task
        // runs.
        val settings = Settings.get(context)
        val username = settings.getStr(ESetting.ProvisioningUsername)
        val password = settings.getStr(ESetting.ProvisioningPassword)
        val url = settings.getStr(ESetting.ProvisioningServerUrl)
        val current = session
        worker.execute { if (current == session) fetch(username, password, url) }
    }

    override fun logOut() {
        // Uses the same lock as the step that applies a fetch's result. Either that result was
        // applied fully before this point, and its accounts are deleted below, or the fetch sees
        // the new session and applies nothing.
        synchronized(this) { session++ }
        if (Settings.get(context).getBool(ESetting.FeatureClearPasswordOnProvLogout)) {
            Settings.get(context).set(ESetting.ProvisioningPassword, "")
        }
        // Deletes every account marked Provisioned, including accounts left from earlier log-ins.
        BriaGraph.accounts.getAccounts { it.getEnum(EAccountSetting.TemplateType, EAccTemplateType::class.java) == EAccTemplateType.Provisioned }
            .forEach { BriaGraph.accounts.deleteAccount(it) }
        setState(EProvisioningState.LoggedOut)
    }

    override fun attachObserver(observer: IProvisioningObserver) {
        observers.addIfAbsent(observer)
    }

    override fun detachObserver(observer: IProvisioningObserver) {
        observers.remove(observer)
    }

    private fun fetch(username: String, password: String, serverUrl: String) {
        val started = session
        fetchSession = started
        try {
            // Both values are URL-encoded as UTF-8; for example the username "a b&c" is sent as
            // username=a+b%26c.
            val body = "username=" + URLEncoder.encode(username, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8")
            // A malformed URL throws MalformedURLException, an IOException, and so ends in fail
            // with code -1.
            val connection = URL(serverUrl).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.connectTimeout = TIMEOUT_MS
                connection.readTimeout = TIMEOUT_MS
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                val status = connection.responseCode
                // Any status but 200, a 204 included, fails with that status as the error code;
                // the finally block still disconnects.
                if (status != HttpURLConnection.HTTP_OK) {
                    fail(ProvisioningError(status, "Provisioning server answered $status"))
                    return
                }
                val accounts = ArrayList<AccountTemplate>()
                // Parsed fully before the lock is taken, so an unreadable answer or an unknown
                // account type or account setting throws here and changes no settings or accounts.
                val values = connection.inputStream.use { parse(it, accounts) }
                synchronized(this) {
                    // A log-out happened while the request ran, so the answer is discarded; this
                    // return leaves fetch, and finally still disconnects.
                    if (started != session) return
                    val settings = Settings.get(context)
                    for ((name, value) in values) {
                        // A name must match an ESetting constant exactly. An unknown name is only
                        // logged and the rest still apply; when a name repeats, the last value
                        // wins.
                        val setting = ESetting.values().firstOrNull { it.name == name }
                        if (setting == null) Log.w(TAG, "Unknown provisioned setting $name") else settings.set(setting, value)
                    }
                    // An account that createAccount refuses is only logged and does not fail the
                    // log-in.
                    accounts.forEach { template ->
                        BriaGraph.accounts.createAccount(template).error?.let { Log.i(TAG, "Provisioned account not added: $it") }
                    }
                    // Set inside the lock, so a concurrent logOut waits and its LoggedOut always
                    // lands after this LoggedIn.
                    setState(EProvisioningState.LoggedIn)
                }
            } finally {
                connection.disconnect()
            }
        } catch (e: IOException) {
            fail(ProvisioningError(-1, e.toString()))
        } catch (e: IllegalArgumentException) {
            fail(ProvisioningError(-1, e.toString()))
        } catch (e: org.xmlpull.v1.XmlPullParserException) {
            fail(ProvisioningError(-1, "Unreadable answer: " + e.message))
        }
    }

    private fun fail(error: ProvisioningError) {
        // After a log-out the failure is dropped: no log, no state change and no callback.
        if (fetchSession != session) return
        Log.w(TAG, error.toString())
        // A failed refresh also moves LoggedIn to LoggedOut; the provisioned accounts stay until
        // logOut deletes them.
        setState(EProvisioningState.LoggedOut)
        // Posted after setState's own post, so observers hear the state change before the error.
        mainHandler.post { observers.forEach { it.onProvisioningError(error) } }
    }

    private fun setState(newState: EProvisioningState) {
        // An unchanged state writes no flag and sends no callback.
        if (state == newState) return
        state = newState
        // Only LoggedIn saves true; LoggingIn saves false, so a log-in cut short comes back as
        // LoggedOut.
        prefs.edit().putBoolean(KEY_LOGGED_IN, newState == EProvisioningState.LoggedIn).apply()
        mainHandler.post { observers.forEach { it.onProvisioningStateChanged() } }
    }

    companion object {
        private const val TAG = "Provisioning"
        private const val PREFS = "provisioning"
        private const val KEY_LOGGED_IN = "loggedIn"
        /**
         * Applied to connect and to read separately, 30 seconds each.
         */
        private const val TIMEOUT_MS = 30_000

        @Volatile
        private var instance: Provisioning? = null

        /** The provisioning the app made (one per process). */
        @JvmStatic
        fun get(context: Context): IProvisioning =
            instance ?: throw IllegalStateException("Provisioning not created yet (context $context)")

        /**
         * The name/value pairs of the top-level `<setting>` elements of a provisioning answer; each
         * `<account>` element is added to [accounts] as a template of its type with its settings.
         */
        @JvmStatic
        fun parse(input: InputStream, accounts: MutableList<AccountTemplate>): List<Pair<String, String>> {
            val parser = Xml.newPullParser()
            parser.setInput(input, "UTF-8")
            val values = ArrayList<Pair<String, String>>()
            var account: AccountTemplate? = null
            // account is the template being filled; it is null outside an account element.
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                // Closing an account element sends the setting elements that follow back to the
                // top-level list.
                if (parser.eventType == XmlPullParser.END_TAG && parser.name == "account") account = null
                if (parser.eventType != XmlPullParser.START_TAG) continue
                if (parser.name == "account") {
                    // A missing type attribute means Sip; an unknown type name throws
                    // IllegalArgumentException, which fails the whole log-in.
                    val type = EAccountType.valueOf(parser.getAttributeValue(null, "type") ?: "Sip")
                    // Built on the generic template for the type and marked Provisioned so that
                    // logOut finds it; it is added at its start tag, so an account with no
                    // settings is still created.
                    account = AccountTemplate("provisioned", BriaGraph.settings.accountTemplatesProvider.getGenericTemplate(type))
                        .also { it.templateType = EAccTemplateType.Provisioned; accounts.add(it) }
                } else if (parser.name == "setting") {
                    // A setting without a name is skipped; one without a value gets an empty
                    // string.
                    val name = parser.getAttributeValue(null, "name") ?: continue
                    val value = parser.getAttributeValue(null, "value") ?: ""
                    // Inside an account the name must be an EAccountSetting constant, or valueOf
                    // throws.
                    if (account == null) values.add(name to value) else account[EAccountSetting.valueOf(name)] = value
                }
            }
            return values
        }
    }
}
