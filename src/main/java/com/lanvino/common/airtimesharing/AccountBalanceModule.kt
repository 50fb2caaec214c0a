/*
 * Fetches an account's balance in two ways: an HTTPS GET to a per-account URL whose XML reply is
 * parsed into AirTimeSharingData, and a form POST of the account's credentials to a points URL
 * whose first line is read as an integer. For the XML path, triggerRequest builds the URL through
 * generateUrlForRequest and connects, parsedInputStream reads the body as UTF-8 text, and
 * parseResultToAirtimeSharingData feeds it to AirTimeSharingDataHandler. Both Single chains run
 * their network work on the io scheduler. The remaining methods read settings to decide whether
 * the features are on, and store or format a points string.
 */
package com.lanvino.common.airtimesharing

import android.content.Context
import android.text.TextUtils

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.utils.AccountsLog
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.mdm.Factories
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.LocalString
import com.lanvino.common.util.Log
import com.lanvino.common.util.http.v2.CpcHttpConnection

import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.HashMap

import javax.net.ssl.HttpsURLConnection
import javax.xml.parsers.SAXParserFactory

import org.xml.sax.SAXException

/**
 * Holds the context, used for URL branding and for Settings.get in getPhytterPoints, and the
 * Settings instance read by the feature checks.
 */
class AccountBalanceModule(val context: Context, val setting: Settings) {
    private val TAG = "AccountBalanceModule"

    /**
     * Subscribing starts the request. A non-200 reply, a network failure or a null parse result
     * reaches the subscriber as an error, since RxJava 2 does not let map emit null.
     */
    fun getAirTimeSharingObservable(account: Account): Single<AirTimeSharingData?> {
        return Single.fromCallable<InputStream> {
            val connection = triggerRequest(account)
            // Disconnecting before the throw releases the connection, and fromCallable turns the
            // exception into the Single's error.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                connection.disconnect()
                throw Exception("Error performing HTTP post request for get account balance data" + connection)
            }
            connection.inputStream
        }
            .subscribeOn(Schedulers.io())
            .map { inputStream -> parsedInputStream(inputStream) }
            .map { parseResultToAirtimeSharingData(it) }
    }

    /**
     * Creates a fresh AirTimeSharingData that the handler fills during the parse. Fields whose
     * elements are absent keep their empty-string defaults. Any parser or configuration exception
     * is logged and gives null rather than partly filled data.
     */
    private fun parseResultToAirtimeSharingData(xml: String): AirTimeSharingData? {
        var airTimeSharingData: AirTimeSharingData? = null
        try {
            airTimeSharingData = AirTimeSharingData()
            val factory = SAXParserFactory.newInstance()
            // The handler matches element local names, which a parser fills only when namespace aware.
            factory.isNamespaceAware = true
            val parser = factory.newSAXParser()
            val xr = parser.xmlReader
            // Keep external entities out of the parse where the reader allows it
            try {
                // A reader that does not recognise a feature throws here, and the catch lets the
                // parse go on with that reader's defaults.
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false)
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            } catch (ignored: SAXException) {
            }
            val airTimeSharingDataHandler = AirTimeSharingDataHandler(airTimeSharingData)
            xr.contentHandler = airTimeSharingDataHandler
            // toByteArray encodes as UTF-8, which matches the decoding in parsedInputStream.
            val byteArrayInputStream = ByteArrayInputStream(xml.toByteArray())
            parser.parse(byteArrayInputStream, airTimeSharingDataHandler)
        } catch (e: Exception) {
            Log.i(TAG, "Airtimesharing data is null ")
            CrashInDebug.with(TAG, e)
            return null
        }

        return airTimeSharingData
    }

    /**
     * Reads the whole body into one string. use closes the reader, and with it the connection's
     * input stream, even when reading fails.
     */
    private fun parsedInputStream(result: InputStream): String {
        val reader = BufferedReader(InputStreamReader(result, Charsets.UTF_8))
        //Read the content
        return reader.use { it.readText() }
    }

    /**
     * Connects at once, so connection failures surface inside the callable. The cast means a URL
     * that is not https fails with ClassCastException.
     */
    private fun triggerRequest(account: Account): HttpsURLConnection {
        val url = generateUrlForRequest(account)

        val connection = URL(url).openConnection() as HttpsURLConnection
        connection.allowUserInteraction = false
        // Both timeouts are 10000 ms, so a stalled connect or read fails after about ten seconds.
        connection.connectTimeout = 10000
        connection.readTimeout = 10000
        connection.instanceFollowRedirects = true
        connection.requestMethod = "GET"

        connection.connect()
        return connection
    }

    /**
     * Substitutes the account's user name into the stored URL template, then passes the result to
     * LocalString.getBrandedString. For example, the template "bal/${username}" with user name
     * "user1" becomes "bal/user1" before that call.
     */
    private fun generateUrlForRequest(account: Account): String {
        var url = account.getStr(EAccountSetting.AccountBalanceUrl)
        val userName = account.getStr(EAccountSetting.UserName)
        url = url.replace("\${username}", userName)
        url = LocalString.getBrandedString(context,url)
        return url
    }

    /**
     * The amount and currency are saved with one space between them, so "120" and "EUR" give "120
     * EUR".
     */
    fun storeAccountPoints(account: Account, points: String, currency: String) {
        account.data.set(EAccountSetting.Points, "$points $currency")
    }

    /**
     * For example, "120" and "EUR" give "  -  120 EUR", with two spaces on each side of the dash.
     */
    fun getFormattedPoints(amount: String, currency: String): String {
        return "  -  $amount $currency"
    }

    /**
     * True only when the global feature, the account's own flag and the presentation setting are
     * all on. Evaluation stops at the first false one.
     */
    fun isFullEnabledAirtimesharing(account: Account): Boolean {
        val isFullEnabled = setting.getBool(ESetting.FeatureAccountBalance) &&
                account.getBool(EAccountSetting.FeatureAccountBalanceAcc) &&
                setting.getBool(ESetting.AccountBalancePresentation)
        android.util.Log.i(TAG, "Airtimesharing full enabled= $isFullEnabled")
        return isFullEnabled

    }

    fun isPhytterFeature(): Boolean {
        return setting.getBool(ESetting.FeatureAccountPoints)
    }

    /**
     * The credentials are read inside the callable, at subscription time on the io thread.
     * getPhytterPoints absorbs its own failures, so on failure this Single emits an empty string
     * rather than an error.
     */
    fun getPhytterObservable(account: Account): Single<String> {
        return Single.fromCallable {
            val username = account.getStr(EAccountSetting.UserName)
            val password = account.getStr(EAccountSetting.Password)
            getPhytterPoints(username, password)
        }
            .subscribeOn(Schedulers.io())

    }

    fun getPhytterPoints(username: String, password: String): String {
        var result = ""

        // The points URL comes from Settings.get(context), not from the setting field passed to
        // the constructor.
        val settings = Settings.get(context)
        val phytterURL = settings.getStr(ESetting.PhytterBalanceUrl)
        AccountsLog.d(TAG, "getPhytterPoints() called, Phytter server URL = $phytterURL")
        var connection: CpcHttpConnection? = null
        try {
            val url = URL(phytterURL)
            var query: String? = null
            // Credentials are sent only for a non-empty user name. Otherwise the POST goes out
            // with no body and no content type.
            if (!TextUtils.isEmpty(username)) {
                val params = HashMap<String, String>(2)
                params["username"] = username
                params["password"] = password
                query = com.lanvino.common.util.http.HttpBasicUtility.getQuery(params)
            }
            connection = Factories.getHttpClientFactory().newHttpConnection(url)
            // A null connection is turned into an exception, so the catch below logs it and the
            // method returns an empty string.
            if (connection == null)
                throw NullPointerException()
            connection.requestMethod = "POST"
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            connection.doInput = true
            if (query != null) {
                // doOutput must be set before outputStream is requested, and the form body is
                // written before connect is called.
                connection.doOutput = true
                connection.setRequestProperty("content-type", "application/x-www-form-urlencoded")
                com.lanvino.common.util.http.HttpBasicUtility.writeToOutputStream(connection.outputStream, query)
            }
            connection.connect()
            val responseCode = connection.responseCode
            // A non-200 status returns an empty string, and the finally block still disconnects.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                AccountsLog.e(TAG, "getPhytterPoints() - Unable to connect to server, status code = $responseCode")
                return result
            }
            result = readPhytterPoints(connection.inputStream)
        } catch (e: Exception) {
            AccountsLog.e(TAG, "getPhytterPoints() - Error performing HTTP POST request", e)
        } finally {
            // Runs on every path, including the early return on a bad status.
            if (connection != null) connection.disconnect()
        }
        return result
    }

    /**
     * Reads only the first line and round-trips it through an Int, so "0042" becomes "42". A
     * missing line or non-numeric text makes parseInt throw NumberFormatException, and the result
     * stays empty.
     */
    private fun readPhytterPoints(inputStream: InputStream): String {
        var result = ""
        try {
            val reader = BufferedReader(InputStreamReader(inputStream))
            val line = reader.readLine()
            val pointsInt = Integer.parseInt(line)
            result = Integer.toString(pointsInt)
        } catch (e: IOException) {
            AccountsLog.e(TAG, "readPhytterPoints - Error reading phytter points balance form server", e)
        } catch (e: NumberFormatException) {
            AccountsLog.e(TAG, "readPhytterPoints - Error parsing phytter points to integer", e)
        }

        AccountsLog.d(TAG, "readPhytterPoints() result = $result")
        return result
    }

}
