/*
 * Hosts the login sub-screens inside one container view, keeps its own back stack of screen enums,
 * and turns presenter events into navigation, dialogs, or a hand-off out of the login activity. In
 * onCreate the pending intent is restored first, then the presenter subscription starts, then the
 * back stack is reloaded from uiStorage; an empty stack lets the presenter pick the first screen,
 * otherwise the last stacked screen is shown again. Every move between screens goes through
 * flow(), which wraps the inner Navigation. The back stack is saved to uiStorage on save-state and
 * cleared once login completes. The pending intent is started in place of the main activity when
 * login completes, unless a PIN success or a cancelled display-name dialog has cleared it.
 */
package com.lanvino.voip.ui.login.coordinator

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.text.InputType
import android.view.ViewGroup
import android.widget.EditText
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.activities.Orion
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.helpers.AbstractIntentHandler
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.ICoordinator
import com.lanvino.common.uiframework.screens.INavigationFlow
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.util.LocalString
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.ui.login.coordinator.LoginCoordinatorPresenter.LoginCoordinatorEvents
import com.lanvino.voip.ui.login.misc.ELoginScreenList
import com.lanvino.voip.ui.main.im.chatroom.add.afterChange
import com.lanvino.voip.ui.main.misc.EPhoneActivityList
import com.lanvino.voip.ui.main.misc.EScreenList
import com.google.android.material.textfield.TextInputLayout
import java.util.ArrayDeque
import java.util.Deque
import java.util.HashSet

/**
 * Generic over the presenter type only so that getPresenterClass can return it; the concrete class
 * is always LoginCoordinatorPresenter.
 */
@Layout(R.layout.activity_login_p)
class LoginCoordinatorScreen<Presenter : LoginCoordinatorPresenter> : AbstractScreen<Presenter>(),
    ICoordinator {

    companion object {
        private const val TAG = "LoginCoordinatorScreen"
        /**
         * Key under which the back stack is saved, restored and cleared in BriaGraph.uiStorage; it
         * can be read from outside but only set here.
         */
        var BACKSTACK = "login_backstack"
            private set

        /**
         * Ids passed to showDialog and matched in createDialog; they must stay distinct or one
         * branch would hide another.
         */
        private const val PROVISIONING_OPTIONS_DIALOG_ID = 0
        private var VCCS_CONFIRM_JOIN_DIALOG_ID = 1
        private var VCCS_DISPLAY_NAME_DIALOG_ID = 2

    }

    @InjectView(R.id.activity_login_container)
    private var mContainer: ViewGroup? = null

    /**
     * Created in onCreate; every later !! on it assumes onCreate has already run.
     */
    private var mNavigation: Navigation? = null
    /**
     * Intent to start instead of the main activity once login completes; filled from saved state,
     * the launching intent or the intent handler.
     */
    private var mPendingIntent: Intent? = null

    /**
     * Back stack as a deque whose last element is the screen currently shown.
     */
    private inner class Navigation : INavigationFlow {
        /**
         * Holds whatever screenBranding.brand returned for the last goTo target, so
         * getVisibleScreens reports that value rather than the raw enum.
         */
        internal var currentlyShownScreen: IScreenEnum? = null

        internal fun getLastScreen(): IScreenEnum? {
            return mBackStack.peekLast()
        }

        /**
         * Pops the current screen and reshows the new last one. With [A, B] it pops B and shows A,
         * which goTo does not add again; with [A] the stack empties and false lets onBackPressed
         * try exit().
         */
        override fun goBack(inputBundle: Bundle?): Boolean {
            debug("goBack() called with: $mBackStack")
            mBackStack.pollLast()
            if (!mBackStack.isEmpty()) {
                val lastScreen = mBackStack.peekLast()
                goTo(lastScreen!!, inputBundle)
                return true
            }
            return false
        }

        override fun goUp(inputBundle: Bundle?): Boolean {
            return false
        }

        override fun goTo(enumToGo: IScreenEnum, inputBundle: Bundle?) {
            // The about screen opens as a bottom-sheet dialog and is never pushed, so Back never
            // returns to it through the stack.
            if (enumToGo == ELoginScreenList.LOGIN_ABOUT_SCREEN) {
                ScreenHolderDialog.builder(activity).screen(enumToGo).bottomSheet().build().show()
                return
            }

            // Each screen appears at most once in the stack; revisiting a stacked screen leaves
            // the stack order unchanged.
            if (!mBackStack.contains(enumToGo)) {
                mBackStack.add(enumToGo)
            }
            var bundle = inputBundle
            // The shown screen always gets a non-null bundle, even when the caller passes none.
            if (bundle == null) {
                bundle = Bundle(1)
            }
            currentlyShownScreen = screenManager.screenBranding.brand(enumToGo)
            screenManager.synchronousShow<AbstractPresenter>(enumToGo, mContainer!!, null, bundle)
        }

        private var mBackStack: Deque<IScreenEnum> = ArrayDeque()

        internal val isEmpty: Boolean
            get() = mBackStack.isEmpty()

        /**
         * Returns the live deque itself, so the caller stores this same instance.
         */
        internal fun saveState(): Deque<IScreenEnum> {
            return mBackStack
        }

        /**
         * A null stack keeps the fresh empty deque, so isEmpty is then true.
         */
        internal fun restoreState(stack: Deque<IScreenEnum>?) {
            if (stack != null) {
                mBackStack = stack
            }
        }
    }

    override fun getPresenterClass(): Class<Presenter> {
        return LoginCoordinatorPresenter::class.java as Class<Presenter>
    }


    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before anything else so the intent handler and presenter events see the restored
        // pending intent.
        restoreOriginalIntent(savedInstanceState)

        presenter.subscribe(this)

        mNavigation = Navigation()
        // The back stack comes from uiStorage, not from savedInstanceState, so it is only there if
        // onSaveState saved it and no completed login cleared it.
        mNavigation!!.restoreState(BriaGraph.uiStorage.restore<Deque<IScreenEnum>>(BACKSTACK))

        // With no history the presenter picks the first screen through events; otherwise the last
        // screen is reshown with the saved-state bundle as its input.
        if (mNavigation!!.isEmpty) presenter.determineFlow() else flow(savedInstanceState).goTo(mNavigation!!.getLastScreen()!!)
    }

    override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState)
        // An already logged-in user makes the presenter decide the flow again on each start, which
        // can lead to TRANSITION_TO_NEXT_SCREEN.
        if (presenter.isLoggedIn) {
            presenter.determineFlow()
        }
    }

    public override fun onSaveState(outState: Bundle) {
        // Saves both pieces of navigation state; restoreOriginalIntent and onCreate read them
        // back.
        outState.putParcelable("ORIGINAL_INTENT", mPendingIntent)
        BriaGraph.uiStorage.save(BACKSTACK, mNavigation!!.saveState())
        super.onSaveState(outState)
    }

    public override fun onDestroy(isFinishing: Boolean) {
        presenter.unsubscribe()
        super.onDestroy(isFinishing)
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        when (event.type as LoginCoordinatorEvents) {
            LoginCoordinatorPresenter.LoginCoordinatorEvents.TRANSITION_TO_NEXT_SCREEN -> {
                // Clearing the stored stack makes the next login coordinator start from
                // determineFlow instead of an old screen.
                BriaGraph.uiStorage.clear(BACKSTACK)
                // A pending intent takes priority: it is started and this activity finished;
                // otherwise the main activity opens with AVOID_WIZARD set to true.
                if (mPendingIntent != null) {
                    Log.d(TAG, "start pending intent")
                    activity.startActivity(mPendingIntent)
                    activity.finish()
                } else {
                    val bundleToShowMain = Bundle()
                    bundleToShowMain.putBoolean("AVOID_WIZARD", true)
                    Log.d(TAG, "show main activity")
                    Orion.get().showActivity(activity, EPhoneActivityList.MAIN, bundleToShowMain, true)
                }
            }

            LoginCoordinatorEvents.DISPLAY_PROGRESS, LoginCoordinatorPresenter.LoginCoordinatorEvents.PROMPT_FOR_CREDENTIALS -> {
                // With the onboarding feature on, both events leave the current screen in place.
                if (!presenter.isOnboardingFeature) {
                    flow().goTo(ELoginScreenList.LOGIN_SCREEN)
                }
            }

            LoginCoordinatorEvents.PROMPT_FOR_USAGE_MODE -> showDialog(PROVISIONING_OPTIONS_DIALOG_ID)

            // Both VCCS dialogs need event.data to be a Bundle carrying KEY_VCCS_INTENT_URI;
            // createDialog returns null without a bundle.
            LoginCoordinatorEvents.REQUEST_VCCS_PROMPT -> showDialog(VCCS_CONFIRM_JOIN_DIALOG_ID, event.data as Bundle)

            LoginCoordinatorEvents.DISPLAY_NAME_DIALOG -> showDialog(VCCS_DISPLAY_NAME_DIALOG_ID, event.data as Bundle)

            // The event data becomes the onboarding screen's input bundle.
            LoginCoordinatorEvents.TRIGGER_ONBOARDING -> flow(event.data as Bundle).goTo(ELoginScreenList.ONBOARDING_SCREEN)
            LoginCoordinatorEvents.PIN_REQUIRED_DIALOG -> {
                val bundle = Bundle().apply {
                    putInt("pin_entry_mode", 2)
                }
                // The PIN screen's result comes back through onNewMessage.
                showScreenForResult(EScreenList.PIN_ENTRY, bundle)
            }
            LoginCoordinatorEvents.SHOW_TOAST -> toastShort(event.getData() as String)
        }
    }

    override fun onNewMessage(message: Bundle, sender: IScreenEnum) {
        super.onNewMessage(message, sender)
        // A successful PIN entry drops the pending intent, so the later transition opens the main
        // activity instead.
        if (sender == EScreenList.PIN_ENTRY && message.containsKey("PIN_ENTRY_RESULT") && message.getBoolean("PIN_ENTRY_RESULT")) {
            mPendingIntent = null
        }
    }

    override fun flow(): INavigationFlow.NavigationProxy {
        // A proxy with no bundle; flow(bundle) layers one on with withBundle.
        return INavigationFlow.NavigationProxy(mNavigation!!, null)
    }

    override fun flow(bundle: Bundle?): INavigationFlow.NavigationProxy {
        return flow().withBundle(bundle)
    }

    override fun createDialog(id: Int, bundle: Bundle?): Dialog? {
        var dialog: Dialog? = null

        // Not cancelable, so the user must answer Yes or No.
        if (id == PROVISIONING_OPTIONS_DIALOG_ID) {
            dialog = AlertDialog.Builder(activity).setTitle(activity.getString(R.string.app_name))
                    .setMessage(
                            LocalString.getBrandedString(
                                    activity, getString(R.string.tPhytterLoginOptionsMsg)
                            )
                    ).setCancelable(false)
                    .setPositiveButton(activity.getString(R.string.tYes)) { i, i2 ->
                        presenter.handleProvisioningOptionsResponse(true)
                        // Yes records the choice and reruns flow selection; No records it and
                        // skips provisioning.
                        presenter.determineFlow()
                    }?.setNegativeButton(activity.getString(R.string.tNo)) { arg0, arg1 ->
                        presenter.handleProvisioningOptionsResponse(false)
                        presenter.skipProvisioning()
                    }?.setIcon(R.drawable.icon)?.create()
        } else if (id == VCCS_CONFIRM_JOIN_DIALOG_ID) {
            if (bundle == null) {
                return null
            }
            dialog = AlertDialog.Builder(activity).setTitle(activity.getString(R.string.tCollab_AnotherConferenceTitle))
                    .setMessage(
                            LocalString.getBrandedString(
                                    activity, getString(R.string.tCollab_AnotherConferenceText)
                            )
                    ).setCancelable(false)
                    .setPositiveButton(activity.getString(R.string.tCollab_AnotherConferencePositive)) { dialogInterface, i ->
                        presenter.tryToJoinConference(
                                bundle.getParcelable<Uri>("KEY_VCCS_INTENT_URI"), true, true
                        )
                    }.setNegativeButton(activity.getString(R.string.tCollab_AnotherConferenceNegative), null)
                    .setIcon(R.drawable.icon).create()
        } else if (id == VCCS_DISPLAY_NAME_DIALOG_ID) {
            if (bundle == null) {
                return null
            }
            // Despite its name this is the conference URI; its displayname query parameter
            // pre-fills the text field.
            val defaultDisplayName = bundle.getParcelable<Uri>("KEY_VCCS_INTENT_URI") ?: return null

            val etDisplayName = EditText(activity)
            etDisplayName.inputType = InputType.TYPE_CLASS_TEXT
            etDisplayName.setText(defaultDisplayName.getQueryParameter("displayname"))
            etDisplayName.setHint(R.string.tCollab_DisplayNameConfirmationHint)
            val textContainer = TextInputLayout(activity)
            textContainer.setPadding(
                    resources.getDimensionPixelOffset(R.dimen.margin),
                    0,
                    resources.getDimensionPixelOffset(R.dimen.margin),
                    0
            )
            textContainer.addView(etDisplayName)

            val displayNameDialog = AlertDialog.Builder(activity)
                    .setTitle(activity.getString(R.string.tCollab_DisplayNameConfirmationTitle))
                    .setView(textContainer).setCancelable(false)
                    .setPositiveButton(activity.getString(R.string.tContinueButton)) { dialogInterface, i ->
                        val uri = addUriParameter(
                                defaultDisplayName,
                                "displayname",
                                etDisplayName.text.toString()
                        )
                        // The URI is rebuilt with the typed name before the join attempt.
                        presenter.tryToJoinConference(uri, true)
                    }.setNegativeButton(activity.getString(R.string.tCancel)) { dialogInterface, i ->
                        mPendingIntent = null
                    }.setIcon(R.drawable.icon).create()

            // The continue button is only enabled while the entered name is not blank
            etDisplayName.afterChange {
                // Re-evaluates the continue button on every edit, so a name of only spaces keeps
                // it disabled.
                displayNameDialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled =
                    it.trim().isNotEmpty()
            }
            // The button exists only once the dialog is shown, so its starting state is set here
            // and not at creation.
            displayNameDialog.setOnShowListener {
                displayNameDialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled =
                    etDisplayName.text.toString().trim().isNotEmpty()
            }
            // Returned directly, skipping the shared dialog variable used by the other branches.
            return displayNameDialog
        } else {
            dialog = super.createDialog(id, bundle)
        }
        return dialog
    }

    override fun createDialogForResult(whichScreen: IScreenEnum, data: Bundle): ScreenHolderDialog {
        // PIN entry uses the default holder style with the caller's bundle; other screens use the
        // base implementation.
        return if (whichScreen == EScreenList.PIN_ENTRY) {
            ScreenHolderDialog.builder(activity).screen(whichScreen).style(ScreenHolderDialog.STYLE_DEFAULT).bundle(data).build()
        }
        else {
            super.createDialogForResult(whichScreen, data)
        }
    }

    override fun getIntentHandler(): AbstractIntentHandler? {
        return object : AbstractIntentHandler(this.activity, screenManager, this) {
            override fun handle(intent: Intent): Boolean {
                // A launching intent wrapped in ORIGINAL_INTENT is first tried as a conference
                // join; if the presenter reports no join, it is kept as the pending intent.
                if (intent.getParcelableExtra<Parcelable>("ORIGINAL_INTENT") != null) {
                    val orginalIntent = intent.getParcelableExtra<Parcelable>("ORIGINAL_INTENT") as Intent
                    if (!presenter.tryToJoinConference(orginalIntent.data)) {
                        mPendingIntent = orginalIntent
                    }
                }
                // Always false, whatever handle did with the intent.
                return false
            }
        }
    }

   override fun getTitle(): String {
        return ""
    }

    override fun onBackPressed(canLeave: Boolean): Boolean {
        // Back first walks the login stack, then tries to exit, and only then defers to the base
        // screen.
        return flow().goBack() || exit() || super.onBackPressed(canLeave)
    }

    private fun restoreOriginalIntent(savedInstanceState: Bundle?) {
        // The saved intent is read only when saved state exists; the activity's own extra is the
        // fallback.
        if (savedInstanceState != null && hasSavedState()) {
            mPendingIntent = savedInstanceState.getParcelable("ORIGINAL_INTENT") as Intent?
        }
        if (mPendingIntent == null) {
            mPendingIntent = activity.intent
                    .getParcelableExtra<Parcelable>("ORIGINAL_INTENT") as Intent?
        }
    }

    private fun exit(): Boolean {
        // An active call blocks exit, so the user stays on the login activity.
        if (presenter.hasActiveCall()) {
            return false
        }

        // Only a logged-out user makes the presenter shut down and the activity finish; otherwise
        // false passes Back to the base screen.
        return if (presenter.isLoggedOut) {
            presenter.shutDown()
            activity.finish()
            true
        } else false
    }

    override fun getVisibleScreens(): Set<IScreenEnum> {
        val results: MutableSet<IScreenEnum> = HashSet()
        // The coordinator's own descriptor is always visible, along with the shown sub-screen if
        // there is one.
        results.add(mDescriptor)

        val currentScreen = mNavigation!!.currentlyShownScreen
        if (currentScreen != null) {
            results.add(currentScreen)
        }

        return results
    }

    /**
     * Rebuilds the query in its existing key order, replacing key's value or appending it when
     * absent. With a=1&displayname=x and key displayname set to Bob the result is
     * a=1&displayname=Bob; with only a=1 it becomes a=1&displayname=Bob. Repeated keys collapse to
     * their first value, because getQueryParameter returns only that value.
     */
    fun addUriParameter(uri: Uri, key: String, newValue: String): Uri {
        val params = uri.queryParameterNames

        var newKey = true
        val newUri = uri.buildUpon().clearQuery()
        for (param in params) {
            newUri.appendQueryParameter(param, if (param == key) newValue else uri.getQueryParameter(param))
            if (param == key) {
                newKey = false
            }
        }
        if (newKey) {
            newUri.appendQueryParameter(key, newValue)
        }
        return newUri.build()
    }
}
