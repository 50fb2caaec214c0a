/*
 * Backs the onboarding web view screen by reading the onboarding URL and provisioning credentials
 * from settings and handing login, device registration and onboarding URIs to the provisioning and
 * onboarding modules. The onboarding module's callbacks and network changes become presenter
 * events for the screen. Both observers are attached in onCreate and detached in onDestroy.
 * RELOAD_WEBVIEW carries either no data or a URL to load, while NETWORK_DISCONNECTED carries the
 * HTML of a failure page read from a raw resource.
 */
package com.lanvino.voip.ui.login.onboarding

import android.text.TextUtils
import com.lanvino.common.controller.onboarding.OnboardingModule
import com.lanvino.common.controller.provisioning.core.IProvisioning
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.network.INetworkObserver
import com.lanvino.common.network.NetworkModule
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.LocalString
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import java.io.IOException
import kotlin.text.Charsets

class OnboardingWebViewPresenter : AbstractPresenter(),
        OnboardingModule.IObserver,
        INetworkObserver {
    /**
     * Holds the network module obtained in onCreate so that onDestroy detaches the same instance;
     * before onCreate it is null and the safe calls do nothing.
     */
    private var mNetworkModule: NetworkModule? = null

    private val settings: ISettingsReader<ESetting>
        get() = BriaGraph.settings

    private val onboardingModule: OnboardingModule
        get() = BriaGraph.onboardingModule

    private val provisioning: IProvisioning
        get() = BriaGraph.provisioning

    /**
     * Read from settings and resolved as a branded string on every access, so a changed setting
     * takes effect on the next reload.
     */
    val urlToLoad: String
        get() = LocalString.getBrandedString(context,
                settings.getStr(ESetting.UrlToOnboardingWebPage))

    val loadingPage: String
        get() = getString(R.string.LocalConnectingHtmlPage)

    /**
     * The raw resource is read again on every access; on a read failure this yields an empty
     * string.
     */
    val failedPage: String
        get() = getResourcePage(R.raw.onboarding_failedtoconnect)

    override fun onCreate() {
        super.onCreate()
        mNetworkModule = BriaGraph.networkModule
        onboardingModule.observable.attachWeakObserver(this)
        mNetworkModule?.attachWeakObserver(this)

    }

    override fun onDestroy() {
        super.onDestroy()
        onboardingModule.observable.detachObserver(this)
        mNetworkModule?.detachObserver(this)

    }

    /**
     * Login starts only when username, password and server URL are all non-empty, and true is
     * returned just in that case; any empty value returns false and only logs.
     */
    fun attemptToLogIn(): Boolean {
        val username = settings.getStr(ESetting.ProvisioningUsername)
        val password = settings.getStr(ESetting.ProvisioningPassword)
        val serverURL = settings.getStr(ESetting.ProvisioningServerUrl)

        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password) && !TextUtils.isEmpty(serverURL)) {
            provisioning.logIn(username, password, serverURL)
            return true
        } else {
            // The password is logged as four asterisks or as empty, never in clear text.
            debug("[Onboarding] attemptToLogIn(): Parameters missing. \n" +
                    "Username: " + username + "\n" +
                    "Password: " + (if (TextUtils.isEmpty(password)) "" else "****") + "\n" +
                    "Server URL: " + serverURL)
        }
        return false
    }

    /**
     * Reads the whole resource into a buffer sized by available() and decodes it as UTF-8; an
     * IOException is logged and leaves the empty string as the result.
     */
    private fun getResourcePage(rawRes: Int): String {
        var bytes = ""
        try {
            resources.openRawResource(rawRes).use { inputStream ->
                val buffer = ByteArray(inputStream.available())
                inputStream.read(buffer)
                bytes = String(buffer, Charsets.UTF_8)
            }
        } catch (e: IOException) {
            Log.e(TAG, "[Onboarding] getErrorPage(): Unable to get the error page.", e)
        }

        return bytes
    }

    // *****************************************************************************************
    // ********************************** OnboardingModule.IObserver ***************************
    // *****************************************************************************************
    override fun onRegisterDeviceResult(result: Boolean) {
        // The result flag is ignored, and the event carries no URL, so the screen falls back to
        // the configured onboarding URL.
        firePresenterEvent(Events.RELOAD_WEBVIEW)
    }

    override fun fireReloadWebView(url: String) {
        // The URL travels as the event data, and the screen loads it instead of the default.
        firePresenterEvent(Events.RELOAD_WEBVIEW, url)
    }

    // *****************************************************************************************
    // ********************************** Network Module Observer ******************************
    // *****************************************************************************************
    override fun onNetworkConnected(conType: INetworkObserver.ENetworkType, cellType: INetworkObserver.EMobileType) {
        // Regaining a connection triggers a reload of the default onboarding URL.
        firePresenterEvent(Events.RELOAD_WEBVIEW)
    }

    override fun onNetworkDisconnected() {
        // The failure page HTML is read here and passed as event data, so the screen can load it
        // without a further call.
        firePresenterEvent(Events.NETWORK_DISCONNECTED, failedPage)
    }

    fun checkNetworkAvailable(): Boolean {
        // Queries the graph's network module directly rather than the field, so it does not depend
        // on onCreate having run.
        return BriaGraph.networkModule.connectionType != INetworkObserver.ENetworkType.NONE
    }

    fun waitingIDForOnboarding(): Boolean {
        return onboardingModule.waitingIdForOnboarding()
    }

    fun isFeatureDeviceRegistration(): Boolean {
        return settings.getBool(ESetting.FeatureDeviceRegistration)
    }

    fun handleRegisterDeviceId() {
        onboardingModule.registerDevice()
    }

    fun handleOnboardingUrl(url: String) {
        onboardingModule.handleOnboardingUri(url)
    }

    fun isFeatureLockedRotation(): Boolean {
        return settings.getBool(ESetting.FeatureLockedRotationOnWebView)
    }

    fun isCompleteRegisterDeviceID(): Boolean {
        return onboardingModule.isRegisterDeviceComplete
    }

    enum class Events : IPresenterEventTypeEnum {
        NETWORK_DISCONNECTED,
        RELOAD_WEBVIEW
    }

    companion object {
        private const val TAG = "OnboardingWebViewPresenter"
    }
}
