/*
 * Hosts the onboarding web page and decides at creation whether to log in with stored provisioning
 * credentials, show a failure page, wait for a device ID or load the onboarding URL. Page start
 * and finish events from the web view drive a progress bar. Overridden URLs go to the presenter,
 * unless there is no network, in which case the failure page is shown. Presenter events, received
 * between onStart and onStop, either show the failure page or reload the web view, possibly after
 * first registering the device.
 */
package com.lanvino.voip.ui.login.onboarding

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ProgressBar
import com.lanvino.common.controller.onboarding.OnboardingModule
import com.lanvino.common.ui.webview.CpcWebView
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.util.Log
import com.lanvino.voip.R

@Layout(R.layout.onboarding_web_view_screen)
class OnboardingWebViewScreen : AbstractScreen<OnboardingWebViewPresenter>() {
    private val TAG = "OnboardingWebViewScreen"

    @InjectView(R.id.onboarding_web_view_screen_progress_bar)
    protected var mProgressBar: ProgressBar? = null

    @InjectView(R.id.onboarding_web_view_screen_web_view)
    internal var mWebView: CpcWebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The orientation lock set here is released in onDestroy under the same feature check.
        if (presenter.isFeatureLockedRotation()) {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
        }

        // The progress bar appears only when a network is available, so an offline load does not
        // leave a spinner running.
        mWebView?.loadPageStartedObservable?.subscribe { s ->
            if (presenter.checkNetworkAvailable()) mProgressBar?.visibility = View.VISIBLE
        }

        mWebView?.loadPageFinishedObservable?.subscribe { s -> mProgressBar?.visibility = View.GONE }

        // Without a network the URL is not handed on; the failure page replaces it and the spinner
        // is hidden.
        mWebView?.overrideUrlObservable?.subscribe { url ->
            if (!presenter.checkNetworkAvailable()) {
                Log.i(TAG, "override url not possible, don't have networking")
                mWebView?.loadDataWithBaseURL(null, presenter.failedPage, "text/html", "UTF-8", null)
                mProgressBar?.visibility = View.GONE
                return@subscribe
            }
            presenter.handleOnboardingUrl(url)
        }

        val isFeatureDeviceRegistration = presenter.isFeatureDeviceRegistration()
        var hasDeviceActivationLimit: Boolean
        // Any saved state containing the key counts as a limit whatever its value; otherwise the
        // intent extra is cast to Boolean, and a missing extra or intent gives false.
        hasDeviceActivationLimit = if (savedInstanceState != null && savedInstanceState.containsKey(OnboardingModule.DEVICE_ACTIVATION_LIMIT)) {
            true
        } else {
            activity.intent?.extras?.get(OnboardingModule.DEVICE_ACTIVATION_LIMIT)?.let { it as Boolean } ?: false
        }

        // The checks run in order. First, when the network is up and device registration is off, a
        // login with stored credentials is tried, and it is evaluated only if both earlier
        // conditions hold. Next, an activation limit or no network shows the failure page. Then a
        // pending device ID shows a toast. Only otherwise is the onboarding URL loaded. For
        // example, with the network up, the feature off and no stored password, the login attempt
        // returns false and the later checks decide.
        if (presenter.checkNetworkAvailable() && !isFeatureDeviceRegistration && presenter.attemptToLogIn()) {
            Log.i(TAG, "We have already stored username/password, trigger provisioning login")
            return
        } else if (hasDeviceActivationLimit || !presenter.checkNetworkAvailable()) {
            Log.i(TAG, "Have device activation limit or dont have networking")
            mWebView?.loadDataWithBaseURL(null, presenter.failedPage, "text/html", "UTF-8", null)
            return
        } else if (presenter.waitingIDForOnboarding()) {
            toastShort(R.string.tRegisterDeviceIdMessage)
            return
        }

        Log.i(TAG, "Start to load url= " + presenter.urlToLoad)
        reloadWebView(presenter.urlToLoad)
    }

    override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState)
        // Presenter events reach this screen only while it is started, because unsubscribe runs in
        // onStop.
        presenter.subscribe(this)
    }

    override fun onStop(isFinishing: Boolean) {
        super.onStop(isFinishing)
        presenter.unsubscribe()
    }

    override fun onDestroy(isFinishing: Boolean) {
        super.onDestroy(isFinishing)
        if (presenter.isFeatureLockedRotation()) {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
        destroyPresenter()
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        if (event.type is OnboardingWebViewPresenter.Events) {
            when (event.type as OnboardingWebViewPresenter.Events) {
                OnboardingWebViewPresenter.Events.NETWORK_DISCONNECTED -> {
                    mProgressBar?.visibility = View.GONE
                    toastShort(R.string.tNoDataNetworkAvailable)
                    mWebView?.loadDataWithBaseURL(null, event.data as String, "text/html", "UTF-8", null)
                }
                OnboardingWebViewPresenter.Events.RELOAD_WEBVIEW -> {
                    // While registration is enabled but not complete, a reload is replaced by a
                    // registration request. The presenter's registration callback fires
                    // RELOAD_WEBVIEW again and returns here.
                    if (presenter.isFeatureDeviceRegistration() && !presenter.isCompleteRegisterDeviceID()) {
                        presenter.handleRegisterDeviceId()
                        return
                    }
                    // A missing or empty URL in the event falls back to the configured onboarding
                    // URL.
                    val pageToLoad = event.data as String?
                    reloadWebView(if (TextUtils.isEmpty(pageToLoad)) presenter.urlToLoad else pageToLoad!!)
                }
            }
        }
    }

    fun reloadWebView(url: String) {
        // History and cache are cleared before loading, so neither back navigation nor cached
        // content reaches earlier pages.
        mWebView?.clearHistory()
        mWebView?.clearCache(true)
        mWebView?.loadUrl(url)
        Log.i(TAG, "reload web view with url = $url")
    }

    override fun getPresenterClass(): Class<OnboardingWebViewPresenter> {
        return OnboardingWebViewPresenter::class.java
    }

    override fun onNewConfig(savedInstanceState: Bundle?) {
        super.onNewConfig(savedInstanceState)
        // After a configuration change, a saved activation limit puts the failure page back in the
        // web view.
        if (savedInstanceState != null
                && savedInstanceState.containsKey(OnboardingModule.DEVICE_ACTIVATION_LIMIT)) {
            mWebView?.loadDataWithBaseURL(null, presenter.failedPage, "text/html", "UTF-8", null)
        }
    }

    override fun getTitle(): String =
        ""
}
