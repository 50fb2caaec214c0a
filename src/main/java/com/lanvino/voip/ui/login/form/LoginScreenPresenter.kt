package com.lanvino.voip.ui.login.form

import com.lanvino.common.controller.provisioning.core.EProvisioningState
import com.lanvino.common.controller.provisioning.core.IProvisioning
import com.lanvino.common.controller.provisioning.core.IProvisioningObserver
import com.lanvino.common.controller.provisioning.core.ProvisioningError
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.ProfileInfo
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.voip.R
import com.lanvino.voip.ui.login.multiprofile.MultiProfileRepository

/**
 * The provisioning login form: the user name, password and server address (prefilled with the
 * last ones used), the log-in itself, and the stored profiles to pick from. A successful log-in
 * stores its user in the profiles (ESetting.ProvisioningStoredProfiles), keeping the password
 * only when the profile already kept one; the login coordinator moves on once logged in.
 */
class LoginScreenPresenter : AbstractPresenter() {

    enum class Events : IPresenterEventTypeEnum {
        /** A log-in started or ended: the screen shows or hides its progress. */
        LOGIN_STATE_CHANGED,
        /** The form cannot be sent; the data is the text to show. */
        INVALID_INPUT
    }

    private val settings: Settings
        get() = BriaGraph.settings

    private val provisioning: IProvisioning
        get() = BriaGraph.provisioning

    private val profiles: MultiProfileRepository
        get() = MultiProfileRepository(settings)

    /** The user of the log-in in progress, stored as a profile once it succeeds. */
    private var mPendingUser: String? = null

    private val mProvisioningObserver = object : IProvisioningObserver {
        override fun onProvisioningStateChanged() {
            if (provisioning.loginState == EProvisioningState.LoggedIn) {
                mPendingUser?.let { rememberProfile(it) }
            }
            if (provisioning.loginState != EProvisioningState.LoggingIn) {
                mPendingUser = null
            }
            firePresenterEvent(Events.LOGIN_STATE_CHANGED)
        }

        override fun onProvisioningError(error: ProvisioningError) {
            mPendingUser = null
        }
    }

    override fun onSubscribe() {
        super.onSubscribe()
        provisioning.attachObserver(mProvisioningObserver)
    }

    override fun onUnsubscribe() {
        provisioning.detachObserver(mProvisioningObserver)
        super.onUnsubscribe()
    }

    val username: String
        get() = settings.getStr(ESetting.ProvisioningUsername)

    val password: String
        get() = settings.getStr(ESetting.ProvisioningPassword)

    val serverUrl: String
        get() = settings.getStr(ESetting.ProvisioningServerUrl)

    val isLoggingIn: Boolean
        get() = provisioning.loginState == EProvisioningState.LoggingIn

    /** The profile list is offered when profiles are stored. */
    val hasStoredProfiles: Boolean
        get() = profiles.all.isNotEmpty()

    /**
     * Checks the form (all three fields are needed), stores it as the provisioning log-in and
     * starts the log-in; false, with INVALID_INPUT, when a field is empty.
     */
    fun logIn(username: String, password: String, serverUrl: String): Boolean {
        val user = username.trim()
        val server = serverUrl.trim()
        val missing = when {
            user.isEmpty() -> R.string.tLoginUsername
            password.isEmpty() -> R.string.tLoginPassword
            server.isEmpty() -> R.string.tLoginServer
            else -> 0
        }
        if (missing != 0) {
            firePresenterEvent(Events.INVALID_INPUT, getString(R.string.tEnterThe, getString(missing)))
            return false
        }
        val transaction = settings.startTransaction()
        transaction.set(ESetting.ProvisioningUsername, user)
        transaction.set(ESetting.ProvisioningPassword, password)
        transaction.set(ESetting.ProvisioningServerUrl, server)
        transaction.commitUpdates()
        mPendingUser = user
        provisioning.logIn(user, password, server)
        return true
    }

    private fun rememberProfile(user: String) {
        val kept = profiles.all.firstOrNull { it.username == user }
        val keepPassword = kept?.keepPassword ?: false
        profiles.storeProfile(ProfileInfo(user, if (keepPassword) password else null, keepPassword))
    }
}
