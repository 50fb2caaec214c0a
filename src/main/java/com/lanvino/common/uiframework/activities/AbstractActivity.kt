package com.lanvino.common.uiframework.activities

import android.app.ActivityManager
import android.os.Build
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.lanvino.common.controller.provisioning.core.EProvisioningState
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.uiframework.coloring.Coloring
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.appcompat.app.AppCompatActivity
import com.lanvino.common.customelements.internal.views.undo.UndoActionHandler
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.screens.IScreenBranding
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.uiframework.screens.ScreenManager
import com.lanvino.common.uireusable.wizard.WizardManager
import com.lanvino.common.util.Log
import java.lang.ref.WeakReference

/**
 * An activity made of screens. It owns a [ScreenManager] and forwards its lifecycle, saved state,
 * intents, permission and activity results, back and key presses, soft keyboard changes and
 * picture-in-picture changes to it. On its first start it shows the coordinator screen that
 * [determineCoordinatorDescriptor] names into the root view of [getLayoutResourceId]'s layout.
 */
abstract class AbstractActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "AbstractActivity"

        /**
         * The visible part of the window must shrink by more than this share of the root view for
         * the soft keyboard to count as open.
         */
        private const val KEYBOARD_MIN_SHARE = 0.15

        private var sFocusedActivity: WeakReference<AbstractActivity>? = null

        /**
         * The screen-based activity resumed last, while it lives.
         */
        @JvmStatic
        fun getFocusedActivity(): AbstractActivity? = sFocusedActivity?.get()

        @JvmStatic
        fun setFocusedActivity(activity: AbstractActivity?) {
            sFocusedActivity = activity?.let { WeakReference(it) }
        }
    }

    private lateinit var mScreenManager: ScreenManager
    private var mSavedState: Bundle? = null
    private var mCoordinatorShown = false
    private var mKeyboardHeight = 0

    /**
     * The screen manager of this activity, created in onCreate.
     */
    val newScreenManager: ScreenManager
        get() = mScreenManager

    abstract fun getScreenBranding(): IScreenBranding

    abstract fun getLayoutResourceId(): Int

    /**
     * The coordinator screen of this activity, or null to show none.
     */
    protected abstract fun determineCoordinatorDescriptor(): IScreenEnum?

    /**
     * A short id of this instance, for logs.
     */
    fun refId(): String = Integer.toHexString(System.identityHashCode(this))

    /* Lifecycle */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "${javaClass.simpleName}@${refId()} created, restored: ${savedInstanceState != null}")
        setContentView(getLayoutResourceId())
        mSavedState = savedInstanceState

        mScreenManager = ScreenManager(this)
        mScreenManager.setScreenBranding(getScreenBranding())
        mScreenManager.onActivityCreate(this, savedInstanceState)

        // The launch intent is handled by the coordinator once everything is resumed; after a
        // re-creation it has been handled already.
        if (savedInstanceState == null && intent != null && !ScreenManager.hasHandledIntentFlag(intent)) {
            mScreenManager.queuePendingIntent(intent)
        }

        contentRoot().viewTreeObserver.addOnGlobalLayoutListener(mKeyboardListener)
        startFirstRunWizardOrLogInIfDue()
    }

    /**
     * The app's entry activities (main, PTT) send a start through the first-run wizard while it has
     * pages to show (the app's own launches, and the wizard when it ends, carry AVOID_WIZARD), then,
     * where provisioning is on, through the log-in until the user is logged in.
     */
    private fun startFirstRunWizardOrLogInIfDue() {
        val classes = ModuleClassFinder.getInstance()
        if (javaClass != classes.mainActivityClass && javaClass != classes.pttActivityClass) return
        val passedWizard = intent?.getBooleanExtra("AVOID_WIZARD", false) != false
        startActivity(when {
            !passedWizard && WizardManager.get(this, BriaGraph.settings).isNotEmpty() ->
                Intent(this, classes.wizardActivityClass).putExtra(Intent.EXTRA_INTENT, Intent(intent))
            BriaGraph.settings.getBool(ESetting.FeatureProvisioning) && BriaGraph.provisioning.loginState != EProvisioningState.LoggedIn ->
                Intent(this, classes.loginActivityClass).putExtra("ORIGINAL_INTENT", Intent(intent))
            else -> return
        })
        finish()
    }

    override fun onStart() {
        super.onStart()
        // The coordinator is created on the first start, so that the activity state already allows
        // the screens it shows to start with it.
        val savedState = if (mCoordinatorShown) null else mSavedState
        if (!mCoordinatorShown) {
            mCoordinatorShown = true
            val coordinator = determineCoordinatorDescriptor()
            if (coordinator != null) {
                mScreenManager.synchronousShow<AbstractPresenter>(coordinator, screenContainer(), null, mSavedState)
            } else {
                Log.w(TAG, "${javaClass.simpleName} has no coordinator")
            }
        }
        mScreenManager.onActivityStart(this, savedState)
        mSavedState = null
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        mScreenManager.onActivityRestoringState(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        setFocusedActivity(this)
        mScreenManager.onActivityResume(this)
    }

    override fun onPause() {
        mScreenManager.onActivityPause(this)
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mScreenManager.onActivitySavingState(outState)
    }

    override fun onStop() {
        mScreenManager.onActivityStop(this, isFinishing)
        super.onStop()
    }

    override fun onDestroy() {
        contentRoot().viewTreeObserver.removeOnGlobalLayoutListener(mKeyboardListener)
        mScreenManager.onActivityDestroy(this, isFinishing)
        mScreenManager.endLifecycle()
        mScreenManager.destroy()
        if (getFocusedActivity() === this) {
            setFocusedActivity(null)
        }
        super.onDestroy()
    }

    /* Intents and results */

    /**
     * A new intent arrives while the activity is paused; the coordinator gets it on the resume
     * that follows.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        mScreenManager.queuePendingIntent(intent)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        mScreenManager.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * The user declined the explanation shown before a permission request.
     */
    fun explanationDialogCancelled(requestCode: Int) {
        mScreenManager.explanationDialogCancelled(requestCode)
    }

    @Deprecated("Screens still use activity results")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        mScreenManager.onActivityResult(this, requestCode, resultCode, data)
    }

    /* Input */

    @Deprecated("Back goes to the coordinator first")
    override fun onBackPressed() {
        if (!mScreenManager.onBackBackPressed()) {
            @Suppress("DEPRECATION")
            super.onBackPressed()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean =
        mScreenManager.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event)

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        mScreenManager.onUserLeaveHint()
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        mScreenManager.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
    }

    /**
     * Colours the status bar (a darker shade) and the task description shown in recent apps with
     * the brand colour the settings hold now, so a colour the user has just picked shows at once.
     */
    fun recolorStatusBar(@StringRes appName: Int, @DrawableRes appIcon: Int) {
        val brandColor = Coloring.decodeColor(BriaGraph.settings.getStr(ESetting.ColorBrandDefault))
        window.statusBarColor = Coloring.darkenColor(brandColor)
        val title = getString(appName)
        setTaskDescription(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            ActivityManager.TaskDescription(title, appIcon, brandColor)
        else
            @Suppress("DEPRECATION") ActivityManager.TaskDescription(title, null, brandColor))
    }

    /**
     * The undo bar of this activity's layout, if it has one.
     */
    fun getUndoAction(): UndoActionHandler? = findUndoAction(contentRoot())

    private fun findUndoAction(view: View): UndoActionHandler? {
        if (view is UndoActionHandler) {
            return view
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                findUndoAction(view.getChildAt(i))?.let { return it }
            }
        }
        return null
    }

    private fun contentRoot(): ViewGroup = findViewById(android.R.id.content)

    /**
     * The root view of the activity layout, which holds the coordinator.
     */
    private fun screenContainer(): ViewGroup = contentRoot().getChildAt(0) as? ViewGroup ?: contentRoot()

    /**
     * Compares the visible window frame with the root view: a large gap is the soft keyboard.
     */
    private val mKeyboardListener = ViewTreeObserver.OnGlobalLayoutListener {
        val root = contentRoot().rootView
        val visible = Rect()
        root.getWindowVisibleDisplayFrame(visible)
        val gap = root.height - visible.bottom
        val height = if (gap > root.height * KEYBOARD_MIN_SHARE) gap else 0
        if (height != mKeyboardHeight) {
            val wasOpen = mKeyboardHeight > 0
            mKeyboardHeight = height
            if (height > 0) {
                mScreenManager.onSoftKeyboardOpen(height)
            } else if (wasOpen) {
                mScreenManager.onSoftKeyboardClosed()
            }
        }
    }
}
