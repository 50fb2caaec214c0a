/*
 * Hosts the push-to-talk-only screens inside its own layout and runs their navigation through an
 * inner flow that keeps a back stack of branded screen enums. The stack lives in the companion
 * object, so every instance shares it, and a re-created coordinator re-shows its top entry. The
 * screen also watches the power connection. When logout-when-charging is enabled, plugging in
 * schedules a logout on the main thread, and while it is pending a non-cancelable dialog lets the
 * user stop it. When it fires, the logout can clear the stored provisioning password, logs out of
 * provisioning and opens the login activity.
 */
package com.lanvino.voip.ui.main.coordinator

import android.app.Dialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import androidx.appcompat.app.AlertDialog

import com.lanvino.common.controller.power.PowerCtrl
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.activities.EActivityState
import com.lanvino.common.uiframework.activities.Orion
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.helpers.AbstractIntentHandler
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.ICoordinator
import com.lanvino.common.uiframework.screens.INavigationFlow
import com.lanvino.common.uiframework.screens.INavigationFlow.NavigationProxy
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EPhoneActivityList
import com.lanvino.voip.ui.main.misc.EScreenList

import java.util.Stack

@Layout(R.layout.ptt_only_coordinator_screen)
class PushToTalkCoordinatorScreen : AbstractScreen<PushToTalkCoordinatorPresenter>(), ICoordinator {

    /**
     * The single flow handed out, wrapped in a proxy, by every flow() call.
     */
    private val mNavigation = Navigation()
    /**
     * True from posting the logout runnable until it runs or is cancelled; updateLogoutDialog
     * shows or dismisses the dialog from it.
     */
    private var mLogoutScheduled = false

    override fun onPresenterEvent(event: PresenterEvent) {
        Log.d(TAG, "OnPresenterEvent $event")
    }

    override fun getPresenterClass(): Class<PushToTalkCoordinatorPresenter> {
        return PushToTalkCoordinatorPresenter::class.java
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        resolveState()
        // Attached weakly and detached again in onDestroy.
        BriaGraph.powerCtrl.observable.attachWeakObserver(mPowerObserver)
    }

    private fun resolveState() {
        // With an empty stack the proxy's goTo pushes the first screen. Otherwise the top entry is
        // shown with addToStack false, so re-creating the screen does not push a duplicate.
        if (mStack.empty()) {
            // set any screen
            flow().goTo(EScreenList.PTT_ONLY_CHANNELS)
        } else {
            // showing active screen
            mNavigation.goTo(mStack.peek(), Bundle(), false)
        }
    }

    //------------------------------------------------------------------------------------
    //  Implements ICoordinator, which is used to get screens and navigation logic
    //------------------------------------------------------------------------------------
    override fun flow(): NavigationProxy {
        return NavigationProxy(mNavigation, null)
    }

    override fun flow(bundle: Bundle?): NavigationProxy {
        return flow().withBundle(bundle)
    }

    /**
     * Reports only this coordinator's own descriptor, not the screen shown inside its layout.
     */
    override fun getVisibleScreens(): Set<IScreenEnum> {
        val result = HashSet<IScreenEnum>()
        result.add(mDescriptor)
        return result
    }

    override fun onBackPressed(willGoToParent: Boolean): Boolean {
        // willGoToParent is ignored; the result is whatever Navigation.goBack returns.
        return flow().goBack()
    }

    override fun getIntentHandler(): AbstractIntentHandler? {
        return null
    }

    override fun getTitle(): String? {
        return null
    }

    inner class Navigation : INavigationFlow {
        /**
         * For example, with stack [A, B] and B at level 2 not consuming Back, B is popped and A is
         * shown again without a second push. With stack [B] alone, B is popped and its parent is
         * pushed and shown. Returns false when the stack is empty or no screen can be revealed.
         */
        override fun goBack(bundle: Bundle?): Boolean {
            if (mStack.empty()) {
                return false
            }

            var currentFocusedScreen = mStack.peek()
            // Check if user pressed Back at 1.st level hierarchy screen
            if (mScreenManager.getHierarchyLevel(currentFocusedScreen) == 1) {
                // A level-1 screen is never popped. The result is its own answer, or false when no
                // instance exists.
                val activeableScreen = mScreenManager.getScreen<AbstractPresenter>(currentFocusedScreen)
                // BackPress can still be consumed by certain screen
                return activeableScreen?.onBackPressed(false)?:false
            }

            // Check if active screen consuming Back press, otherwise remove screen from stack
            var activeableScreen = mScreenManager.getScreen<AbstractPresenter>(currentFocusedScreen)
            // A screen that consumes Back leaves the stack untouched.
            if (activeableScreen != null && activeableScreen.onBackPressed(false)) return true

            // Going one stack item down
            mStack.pop()
            // The parent is read before peeking because it is used only if the pop emptied the
            // stack.
            val parentScreenEnum = currentFocusedScreen.parent
            currentFocusedScreen = if (mStack.empty()) null else mStack.peek()
            if (currentFocusedScreen == null) currentFocusedScreen = parentScreenEnum
            if (currentFocusedScreen == null) return false
            // The revealed entry is already on the stack, so it is pushed only when the stack is
            // empty and the parent stood in for it.
            goTo(currentFocusedScreen, bundle ?: Bundle(), mStack.empty())
            return true
        }

        /**
         * Unlike goBack, this does not let the screen consume the press. It pops the top and
         * pushes its parent, so [A, B] becomes [A, P], where P is B's parent.
         */
        override fun goUp(bundle: Bundle?): Boolean {
            if (mStack.empty()) return false
            val currentFocusedScreen = mStack.peek()

            // Check if user pressed Back at 1st level hierarchy screen
            if (mScreenManager.getHierarchyLevel(currentFocusedScreen) == 1) {
                return false
            }

            // Going one stack item down
            mStack.pop()
            // A screen above level 1 without a parent throws here, after the pop has already
            // happened.
            goTo(currentFocusedScreen.parent ?: throw NullPointerException(), bundle ?: Bundle(), true)
            return true
        }

        override fun goTo(screenEnum: IScreenEnum, bundle: Bundle?) {
            goTo(screenEnum, bundle, true)
        }

        // Note: invoking of this Method may cause stack to be modified inconsistently!!!
        // Warning: Do not invoke it unless you know what you doing!!!
        fun goTo(newDestination: IScreenEnum, bundle: Bundle?, addToStack: Boolean) {
            // Once this screen or its activity is destroyed, navigation finishes the activity and
            // leaves the stack unchanged.
            if (state == AbstractScreen.EScreenState.DESTROYED || mScreenManager.activityState == EActivityState.DESTROYED) {
                Log.w(TAG, "Coordinator navigation failed. Screen state: " + state + ", activity state: " + mScreenManager.activityState)
                activity.finish()
                return
            }
            // The stack holds the branded enum, so later peeks and goBack compare branded values
            // rather than the requested one.
            val branded = screenManager.screenBranding.brand(newDestination)
            if (addToStack) {
                mStack.push(branded)
            }
            screenManager.synchronousShow<AbstractPresenter>(branded, mLayout, null, bundle)
        }
    }

    /**
     * Tied to the main looper, so the logout runnable runs on the UI thread, where it can start
     * the login activity.
     */
    private val mPttHandler = Handler(Looper.getMainLooper())
    private val mLogoutRunnable: Runnable = object : Runnable {
        override fun run() {
            pttOnlylogOut()
            mLogoutScheduled = false
        }
    }

    companion object {
        private const val TAG = "PushToTalkCoordinatorScreen"

        /**
         * Static, so it outlives a single coordinator instance; resolveState depends on this to
         * restore the current screen.
         */
        private val mStack = Stack<IScreenEnum>()

        private const val DIALOG_LOGOUT_WHEN_CHARGING = 1
    }

    private fun pttOnlylogOut(){
        // The password is blanked only when the feature flag is on, and the transaction is
        // committed before logout is called.
        if (BriaGraph.settings.getBool(ESetting.FeatureClearPasswordOnProvLogout)) {
            val settingsTrans = BriaGraph.settings.startTransaction()
            settingsTrans[ESetting.ProvisioningPassword] = ""
            settingsTrans.commitUpdates()
        }

        BriaGraph.provisioning.logOut()

        val data = Bundle()
        //if enabled, it will always skip the wizard and go to login page
        data.putBoolean("AVOID_WIZARD", true)
        Orion.get().showActivity(activity, EPhoneActivityList.LOGIN, data, true)
    }

    private fun setPowerConnectionState(connected: Boolean) {
        // With the feature off, power changes neither schedule nor cancel anything.
        if (isLogoutWhenChargingEnabled) {
            if (connected) {
                // Get logout interval
                val interval = BriaGraph.settings.getInt(ESetting.LogoutWhenChargingTimeInterval)
                Log.d(TAG, "setPowerConnectionState: LogoutWhenChargingTimeInterval: $interval")
                // The setting is in seconds; for example, 30 becomes 30000 ms. A second connect
                // event posts another copy, and cancelLogout removes every pending copy.
                mPttHandler.postDelayed(mLogoutRunnable, interval.toLong() * 1000)
                mLogoutScheduled = true
                Log.d(TAG, "The device is charging")
            } else {
                cancelLogout()
                Log.d(TAG, "The device is not charging")
            }
        }
    }

    private fun cancelLogout() {
        Log.d(TAG, "cancelLogout")
        mPttHandler.removeCallbacks(mLogoutRunnable)
        mLogoutScheduled = false
    }

    /**
     * Both the feature flag and the user setting must be true.
     */
    private val isLogoutWhenChargingEnabled: Boolean
        get() = (BriaGraph.settings.getBool(ESetting.FeatureLogoutWhenCharging)
                && BriaGraph.settings.getBool(ESetting.LogoutWhenCharging))

    private val mPowerObserver: PowerCtrl.IObserver = object : PowerCtrl.IObserver {
        override fun onPowerConnectionStateChanged(connected: Boolean) {
            Log.d(TAG, "onPowerConnectionStateChanged charging: $connected")
            // The flag is updated first so that updateLogoutDialog sees the new schedule state.
            setPowerConnectionState(connected)
            updateLogoutDialog()
        }
    }

    override fun onDestroy(finishing: Boolean) {
        super.onDestroy(finishing)
        BriaGraph.powerCtrl.observable.detachObserver(mPowerObserver)
        // Removes any pending logout so it cannot fire after this screen is gone.
        cancelLogout()
    }

    private fun updateLogoutDialog() {
        if (mLogoutScheduled) {
            showDialog(DIALOG_LOGOUT_WHEN_CHARGING)
        } else {
            dismissDialog(DIALOG_LOGOUT_WHEN_CHARGING)
        }
    }

    override fun createDialog(id: Int, data: Bundle?): Dialog? {
        return if (id == DIALOG_LOGOUT_WHEN_CHARGING) {
            // The message shows the interval setting as read when the dialog is built. Because the
            // dialog is not cancelable, only its button, which cancels the logout, closes it
            // early.
            AlertDialog.Builder(activity)
                .setTitle(R.string.tLogoutWhenChargingLogoutAlert)
                .setMessage(
                    getString(
                        R.string.tLogoutWhenChargingDeviceWillLogoutUnlessCancelled,
                        BriaGraph.settings.getInt(ESetting.LogoutWhenChargingTimeInterval)
                    )
                )
                .setCancelable(false)
                .setPositiveButton(
                    R.string.tLogoutWhenChargingNoKeepMeLoggedIn
                ) { _, _ ->
                    cancelLogout()
                    // Dismissed explicitly because the cancel path does not call
                    // updateLogoutDialog.
                    dismissDialog(DIALOG_LOGOUT_WHEN_CHARGING)
                }
                .create()
        } else super.createDialog(id, data)
    }
}
