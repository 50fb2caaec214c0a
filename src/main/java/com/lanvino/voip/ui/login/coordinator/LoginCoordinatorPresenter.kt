package com.lanvino.voip.ui.login.coordinator

import android.net.Uri
import android.os.Bundle
import com.lanvino.common.BriaApplication
import com.lanvino.common.controller.collaboration.CollaborationController
import com.lanvino.common.controller.collaboration.utils.CollabObserverAdapter
import com.lanvino.common.controller.coordinatedevents.CoordinatedEventListener
import com.lanvino.common.controller.coordinatedevents.CoordinatedEventType
import com.lanvino.common.controller.provisioning.core.EProvisioningState
import com.lanvino.common.controller.provisioning.core.IProvisioning
import com.lanvino.common.controller.provisioning.core.IProvisioningObserver
import com.lanvino.common.controller.provisioning.core.ProvisioningError
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.Log
import com.lanvino.voip.R

/**
 * The presenter of the login activity. It decides which step of the provisioning login the user
 * is at ([determineFlow]): the question whether to use provisioning at all (with
 * FeatureProvisioningLoginOptions), the onboarding web page (when one is configured), an automatic
 * log-in with the stored credentials (ProvisioningAutoLogin), the login form, and finally the move
 * on to the main activity once logged in (or when provisioning is not used). It follows the
 * provisioning log-in as it happens.
 *
 * Conference links opened before logging in are joined here as a guest when guest access is
 * possible (FeatureCollabGuestAccess with a guest key): the user confirms the display name, then
 * leaving a conference already joined; a link that cannot be joined now is kept by the screen and
 * opened after the log-in.
 */
class LoginCoordinatorPresenter : AbstractPresenter(), CoordinatedEventListener {

    enum class LoginCoordinatorEvents : IPresenterEventTypeEnum {
        /** Logged in (or no log-in needed): the main activity, or the pending intent, comes next. */
        TRANSITION_TO_NEXT_SCREEN,
        /** A log-in is running. */
        DISPLAY_PROGRESS,
        /** The user is to enter the credentials. */
        PROMPT_FOR_CREDENTIALS,
        /** The user is to choose whether to log in with provisioning. */
        PROMPT_FOR_USAGE_MODE,
        /** Another conference is joined: ask before leaving it. The data is a Bundle with the link. */
        REQUEST_VCCS_PROMPT,
        /** Ask for the display name to join with. The data is a Bundle with the link. */
        DISPLAY_NAME_DIALOG,
        /** The onboarding web page is to be shown. The data is the Bundle for its screen. */
        TRIGGER_ONBOARDING,
        /** The joined conference asks for its PIN. */
        PIN_REQUIRED_DIALOG,
        /** A message for the user; the data is its text. */
        SHOW_TOAST
    }

    private val settings: Settings
        get() = BriaGraph.settings

    private val provisioning: IProvisioning
        get() = BriaGraph.provisioning

    private val collaboration: CollaborationController
        get() = BriaGraph.collaborationController

    private val mProvisioningObserver = object : IProvisioningObserver {
        override fun onProvisioningStateChanged() {
            determineFlow()
        }

        override fun onProvisioningError(error: ProvisioningError) {
            Log.w(TAG, "Log-in failed: $error")
            firePresenterEvent(LoginCoordinatorEvents.SHOW_TOAST, getString(R.string.tProvisioningLoginFailed, error.message))
            determineFlow()
        }
    }

    private val mCollabObserver = object : CollabObserverAdapter() {
        override fun onCollabError(tStringError: Int) {
            firePresenterEvent(LoginCoordinatorEvents.SHOW_TOAST, getString(tStringError))
        }

        override fun OnCollabConnectionFailed() {
            firePresenterEvent(LoginCoordinatorEvents.SHOW_TOAST, getString(R.string.tCollab_Error_CouldNotConnectToTheConference))
        }

        override fun OnRequestVccsPrompt(newConferenceUrl: Uri) {
            firePresenterEvent(LoginCoordinatorEvents.REQUEST_VCCS_PROMPT, linkBundle(newConferenceUrl))
        }
    }

    override fun onSubscribe() {
        super.onSubscribe()
        provisioning.attachObserver(mProvisioningObserver)
        collaboration.observable.attachWeakObserver(mCollabObserver)
        BriaGraph.getCoordinatedEventAggregatorListenerSide().setCoordinatedEventListener(this)
    }

    override fun onUnsubscribe() {
        super.onUnsubscribe()
        provisioning.detachObserver(mProvisioningObserver)
        collaboration.observable.detachObserver(mCollabObserver)
        BriaGraph.getCoordinatedEventAggregatorListenerSide().removeCoordinatedEventListener(this)
    }

    override fun onCoordinatedEvent(eventType: CoordinatedEventType, eventData: Bundle?) {
        if (eventType == CoordinatedEventType.COLLAB_PIN_REQUIRED) {
            firePresenterEvent(LoginCoordinatorEvents.PIN_REQUIRED_DIALOG)
        }
    }

    /** No log-in is needed: provisioning is not used, or its log-in is done. */
    val isLoggedIn: Boolean
        get() = !settings.getBool(ESetting.FeatureProvisioning) || provisioning.loginState == EProvisioningState.LoggedIn

    /** Provisioning is used and neither logged in nor logging in. */
    val isLoggedOut: Boolean
        get() = settings.getBool(ESetting.FeatureProvisioning) && provisioning.loginState == EProvisioningState.LoggedOut

    /** The log-in goes through the onboarding web page (one is configured) instead of the form. */
    val isOnboardingFeature: Boolean
        get() = settings.getStr(ESetting.UrlToOnboardingWebPage).isNotBlank()

    /** Tells the screen the step the user is at; see the class comment for the order. */
    fun determineFlow() {
        val state = provisioning.loginState
        when {
            isLoggedIn -> firePresenterEvent(LoginCoordinatorEvents.TRANSITION_TO_NEXT_SCREEN)
            settings.getBool(ESetting.FeatureProvisioningLoginOptions) ->
                firePresenterEvent(LoginCoordinatorEvents.PROMPT_FOR_USAGE_MODE)
            state == EProvisioningState.LoggingIn -> firePresenterEvent(LoginCoordinatorEvents.DISPLAY_PROGRESS)
            isOnboardingFeature -> firePresenterEvent(LoginCoordinatorEvents.TRIGGER_ONBOARDING, Bundle())
            autoLogIn() -> firePresenterEvent(LoginCoordinatorEvents.DISPLAY_PROGRESS)
            else -> firePresenterEvent(LoginCoordinatorEvents.PROMPT_FOR_CREDENTIALS)
        }
    }

    /** Set once the stored credentials were tried, so a refused automatic log-in is not repeated. */
    private var mAutoLogInTried = false

    /**
     * Starts the log-in with the stored credentials when ProvisioningAutoLogin asks for it and
     * all three are there, once per presenter; false when nothing was started.
     */
    private fun autoLogIn(): Boolean {
        if (mAutoLogInTried || !settings.getBool(ESetting.ProvisioningAutoLogin)) return false
        val username = settings.getStr(ESetting.ProvisioningUsername)
        val password = settings.getStr(ESetting.ProvisioningPassword)
        val server = settings.getStr(ESetting.ProvisioningServerUrl)
        if (username.isEmpty() || password.isEmpty() || server.isEmpty()) return false
        mAutoLogInTried = true
        Log.i(TAG, "Logging in with the stored credentials of $username")
        provisioning.logIn(username, password, server)
        return true
    }

    /**
     * The answer to the usage-mode question: it is asked once, so the answer turns the question
     * off. Using provisioning goes on with [determineFlow]; not using it, with [skipProvisioning].
     */
    fun handleProvisioningOptionsResponse(useProvisioning: Boolean) {
        Log.i(TAG, "Usage mode chosen, provisioning: $useProvisioning")
        settings.set(ESetting.FeatureProvisioningLoginOptions, false)
    }

    /** The app is used without provisioning (accounts set up by hand), so no log-in is needed. */
    fun skipProvisioning() {
        settings.set(ESetting.FeatureProvisioning, false)
        determineFlow()
    }

    /**
     * Joins the conference of [uri] as a guest, asking first for the display name (unless
     * [displayNameConfirmed]) and then, while another conference is joined, whether to leave it
     * (unless [leaveCurrent]). True when the link was taken care of here (joined, or a question is
     * asked); false when it cannot be joined before logging in, so it is to be opened afterwards.
     */
    @JvmOverloads
    fun tryToJoinConference(uri: Uri?, displayNameConfirmed: Boolean = false, leaveCurrent: Boolean = false): Boolean {
        if (uri == null || !isGuestAccessPossible() || !collaboration.isCollabAvailable) {
            return false
        }
        if (!displayNameConfirmed) {
            firePresenterEvent(LoginCoordinatorEvents.DISPLAY_NAME_DIALOG, linkBundle(uri))
            return true
        }
        if (!leaveCurrent && (collaboration.isConferenceLive || collaboration.isCollabStatusConnecting)) {
            if (collaboration.equalsVccsLink(uri.toString())) {
                firePresenterEvent(LoginCoordinatorEvents.SHOW_TOAST, getString(R.string.tCollab_AlreadyInThisConference))
            } else {
                firePresenterEvent(LoginCoordinatorEvents.REQUEST_VCCS_PROMPT, linkBundle(uri))
            }
            return true
        }
        uri.getQueryParameter("displayname")?.takeIf { it.isNotBlank() }?.let {
            settings.set(ESetting.LastCollabGuestDisplayName, it)
        }
        return collaboration.startCollaboration(uri)
    }

    /** Guest access to conferences needs the feature and a guest key, and no provisioning log-in. */
    private fun isGuestAccessPossible(): Boolean =
        settings.getBool(ESetting.FeatureCollabGuestAccess) &&
            settings.getStr(ESetting.LtsGuestAccessKey).isNotEmpty() &&
            provisioning.loginState != EProvisioningState.LoggedIn

    private fun linkBundle(uri: Uri): Bundle = Bundle(1).apply { putParcelable(KEY_VCCS_INTENT_URI, uri) }

    /** A call in progress keeps the app from being shut down from here. */
    fun hasActiveCall(): Boolean = BriaGraph.phoneCtrl.getCallCount() > 0

    /** Exits the application (the user left the login without logging in). */
    fun shutDown() {
        Log.i(TAG, "Leaving the log-in, shutting the application down")
        BriaApplication.getInstance().die()
    }

    companion object {
        private const val TAG = "LoginCoordinatorPresenter"

        /** The key of the conference link in the bundles of the conference questions. */
        const val KEY_VCCS_INTENT_URI = "KEY_VCCS_INTENT_URI"
    }
}
