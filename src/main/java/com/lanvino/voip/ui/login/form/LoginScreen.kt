package com.lanvino.voip.ui.login.form

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import com.lanvino.common.authentication.BiometricAuthentication
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.voip.R
import com.lanvino.voip.ui.login.misc.ELoginScreenList
import com.lanvino.voip.ui.login.multiprofile.ProfileListScreen

/**
 * The provisioning login form of the login activity (ELoginScreenList.LOGIN_SCREEN): user name,
 * password and server, the log-in button, a progress bar while logging in, the stored profiles
 * and the about screen.
 */
@Layout(R.layout.login_screen)
class LoginScreen : AbstractScreen<LoginScreenPresenter>() {

    @InjectView(R.id.login_screen_username)
    private var mUsername: EditText? = null

    @InjectView(R.id.login_screen_password)
    private var mPassword: EditText? = null

    @InjectView(R.id.login_screen_server)
    private var mServer: EditText? = null

    @Clickable
    @InjectView(R.id.login_screen_log_in)
    private var mLogIn: Button? = null

    @Clickable
    @InjectView(R.id.login_screen_profiles)
    private var mProfiles: Button? = null

    @Clickable
    @InjectView(R.id.login_screen_about)
    private var mAbout: TextView? = null

    @InjectView(R.id.login_screen_progress)
    private var mProgress: ProgressBar? = null

    override fun getPresenterClass(): Class<LoginScreenPresenter> = LoginScreenPresenter::class.java

    override fun getTitle(): String = getString(R.string.tLoginTitle)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restored text (after a rotation) wins over the stored log-in; a new screen gets an empty bundle.
        if (savedInstanceState?.isEmpty != false) {
            mUsername?.setText(presenter.username)
            mPassword?.setText(presenter.password)
            mServer?.setText(presenter.serverUrl)
            // Where the user asked for it, biometrics stand in for typing the stored password.
            if (BriaGraph.biometricAuthentication.canShowBiometricAuthenticationDialog()) {
                BriaGraph.biometricAuthentication.showBiometricAuthenticationDialog(activity) { result ->
                    if (result == BiometricAuthentication.AuthenticationResult.Success) activity.runOnUiThread {
                        presenter.logIn(presenter.username, presenter.password, presenter.serverUrl)
                    }
                }
            }
        }
    }

    override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState)
        presenter.subscribe(this)
        updateState()
    }

    override fun onStop(isFinishing: Boolean) {
        presenter.unsubscribe()
        super.onStop(isFinishing)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.login_screen_log_in -> presenter.logIn(mUsername?.text.toString(), mPassword?.text.toString(), mServer?.text.toString())
            R.id.login_screen_profiles -> showScreenForResult(ELoginScreenList.PROFILE_LIST_SCREEN)
            R.id.login_screen_about -> coordinator.flow().goTo(ELoginScreenList.LOGIN_ABOUT_SCREEN)
            else -> super.onClick(v)
        }
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        when (event.type) {
            LoginScreenPresenter.Events.LOGIN_STATE_CHANGED -> updateState()
            LoginScreenPresenter.Events.INVALID_INPUT -> toastShort(event.data as String)
        }
    }

    /** A profile picked in the list fills the form; its password only when the profile kept one. */
    override fun onNewMessageObject(o: Any, fromScreen: IScreenEnum) {
        if (fromScreen == ELoginScreenList.PROFILE_LIST_SCREEN && o is ProfileListScreen.Result) {
            mUsername?.setText(o.profileInfo.username)
            mPassword?.setText(o.profileInfo.password.orEmpty())
        } else {
            super.onNewMessageObject(o, fromScreen)
        }
    }

    /** The form is locked and the progress shown while a log-in runs. */
    private fun updateState() {
        val loggingIn = presenter.isLoggingIn
        mProgress?.visibility = if (loggingIn) View.VISIBLE else View.GONE
        listOf(mUsername, mPassword, mServer, mLogIn).forEach { it?.isEnabled = !loggingIn }
        mProfiles?.visibility = if (presenter.hasStoredProfiles) View.VISIBLE else View.GONE
    }

    /** The profile list opens in a dialog and returns the picked profile (onNewMessageObject). */
    override fun createDialogForResult(whichScreen: IScreenEnum, data: Bundle): ScreenHolderDialog =
        ScreenHolderDialog.builder(activity).screen(whichScreen).style(ScreenHolderDialog.STYLE_DEFAULT).bundle(data).build()
}
