/*
 * Shows the launch screen, starts and binds the app's background service, and waits until
 * initialization finishes before moving on to the next screen. When
 * Utils.Build.isGoodDynamicsBuild is true, it first runs GD authorization, and startup continues
 * only once onAuthorized fires. Otherwise it goes straight to afterGDIsAuthorized. That method
 * subscribes to the summed step counts from the controller and main-activity initializers, then
 * starts the service. When the sum reaches 5, finishSplash opens either a forwarded intent or
 * MainActivity. The mUnbind flag, set in finishSplash, decides in onDestroy whether the service is
 * only unbound or also stopped.
 */
package com.lanvino.voip.ui.shared

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.graphics.drawable.DrawableWrapper
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

import com.lanvino.common.BriaApplication
import com.lanvino.common.ControllerAndSipStackInitializer
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.mdm.MdmUtils
import com.lanvino.common.mdm.gd.GoodLibraryWrapper
import com.lanvino.common.mdm.gd.wrapper_interfaces.IGoodStateListenerWrapper
import com.lanvino.common.metrics.PerfLog
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.modules.android.EntryPointTracker
import com.lanvino.common.modules.android.IncomingCallWakeLock
import com.lanvino.common.permission.PermissionRequestCode.CP_PERMISSION_CALL_PHONE
import com.lanvino.common.startup.MainActivityDependencies
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.LogUtils
import com.lanvino.common.util.Utils
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.MainActivity

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction

/*
 This Activity is used for more than just a splash screen. It's also used as an intermediate
 state between other activities, ensuring that the service and controllers are
 started and ready before the next activity is shown.
*/
class SplashActivity : Activity(), ServiceConnection, IGoodStateListenerWrapper {
    /**
     * Set only by finishSplash. When true, onDestroy unbinds and leaves the service running;
     * otherwise it stops the service.
     */
    private var mUnbind = false
    /**
     * True only when an ORIGINAL_INTENT extra was present and this activity's own action is
     * "ACTION_PREVIOUS_NOT_READY".
     */
    private var mTransientState = false

    /**
     * Created in startAllServices and reused for starting, binding, extras and stopping. It stays
     * null if onCreate exits early, so onDestroy then skips stopService.
     */
    private var mServiceIntent: Intent? = null
    /**
     * The forwarded intent to open after startup. It is null when none was passed or when it does
     * not resolve to an exported activity of this package, and null means MainActivity.
     */
    private var mNextIntent: Intent? = null

    /**
     * Guards onAuthorized so that the app-level and local startup run once per activity instance.
     */
    private var mGoodAlreadyAuthorized = false
    /**
     * Assigned in onCreate after the shutting-down check, so the early-return path never touches
     * it.
     */
    private lateinit var mProgressBar: ProgressBar
    private var mProgressDisplayText: TextView? = null
    /**
     * Holds the init-steps subscription so that onDestroy can dispose it and stop callbacks into a
     * destroyed activity.
     */
    private var mProgressDisposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(TAG, "onCreate() called on " + Integer.toHexString(this.hashCode()))
        super.onCreate(savedInstanceState)
        EntryPointTracker.track(TAG)
        // If the app is still exiting, nothing is started. The toast tells the user why the screen
        // closes at once.
        if (BriaGraph.application.isApplicationShuttingDown) {
            Log.e(TAG, "onCreate: app is shutting down, finishing activity...")
            Toast.makeText(this, R.string.tStillExiting, Toast.LENGTH_LONG).show()
            finish()
            return
        }
        val onCreateTrace = PerfLog.startTrace("SplashActivity#onCreate")
        setContentView(R.layout.activity_splash)

        mProgressDisplayText = findViewById(R.id.splash_progress_title)
        mProgressBar = findViewById(R.id.splash_progress_bar_controllers)
        mProgressBar.max = 100

        // GD builds defer all startup to onAuthorized. Other builds set up the title and start
        // right away.
        if (Utils.Build.isGoodDynamicsBuild(this)) {
            showGoodUi()
        } else {
            updateSplashTitle()
            afterGDIsAuthorized()
        }
        onCreateTrace.stop()
    }


    private fun subscribeInitSteps() {
        // combineLatest emits only after both sources have emitted at least once. After that,
        // every new value from either source re-emits their sum.
        mProgressDisposable = Observable.combineLatest<Int, Int, Int>(
                ControllerAndSipStackInitializer.getControllerInitStepsObservable(),
                MainActivityDependencies.getStepsObservable(), BiFunction { a, b -> a + b })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ i ->
                    // progress in percent of the 5 initialization steps
                    val percent = Math.floor((i.toFloat() / 5).toDouble() * 100).toInt()
                    setProgressCompat(percent)

                    if (percent < 40) {
                        mProgressDisplayText!!.setText(R.string.tInitializingControllers)
                    } else if (percent < 70) {
                        mProgressDisplayText!!.setText(R.string.tInitializingControllersReady)
                    } else {
                        mProgressDisplayText!!.setText(R.string.tInitializingSdk)
                    }

                    // Five summed steps means both initializers are done, so the screen can hand
                    // over.
                    if (i >= 5) {
                        finishSplash()
                    }
                }, { throwable -> Log.e(TAG, "subscribeInitSteps: " + throwable.message) })
    }

    private fun setProgressCompat(progress: Int) {
        // The animated setProgress overload exists only from API 24 (N). Older versions set the
        // value without animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mProgressBar.setProgress(progress, true)
        } else {
            mProgressBar.progress = progress
        }
    }


    private fun updateSplashTitle() {
        val topLineContainer = findViewById<RelativeLayout>(R.id.splash_name_container_top)
        val bottomLineContainer = findViewById<RelativeLayout>(R.id.splash_name_container_bottom)
        val nameView = findViewById<TextView>(R.id.activity_splash_name_primary)
        val context = baseContext
        // The resource integer chooses where the name appears, using the companion constants 0, 1
        // and 2. Any other value, like NONE, leaves the containers as the layout defines them.
        val position = context.resources.getInteger(R.integer.splash_app_name_positions)
        when (position) {
            SPLASH_NAME_POSITION_NONE -> {
            }
            SPLASH_NAME_POSITION_TOP -> {
                topLineContainer.visibility = View.VISIBLE
                val builder = SpannableStringBuilder(
                        Utils.Build.getApplicationName(this))
                // The span runs from 0 to the full name length, so the whole name is bold.
                builder.setSpan(StyleSpan(Typeface.BOLD), 0, Utils.Build.getApplicationName(applicationContext).length,
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                nameView.text = builder
            }
            SPLASH_NAME_POSITION_BOTTOM -> bottomLineContainer.visibility = View.VISIBLE
        }
    }

    override fun onStart() {
        super.onStart()

        val onStartTrace = PerfLog.startTrace("SplashActivity#onStart")

        // Colors are reapplied in every onStart, so they are set again each time the activity
        // becomes visible.
        recolorStatusBar(R.string.app_name, R.drawable.icon_alert_dialog)
        recolorNavigationBar()

        onStartTrace.stop()
    }

    private fun showGoodUi() {
        // Brands the GD screens with the app logo before the authorization fragment is shown.
        MdmUtils.applyGoodBranding(this, AndroidUtils.getDrawable(this, R.drawable.brand_logo))

        // Reset before authorization starts so that the first onAuthorized callback goes through.
        mGoodAlreadyAuthorized = false
        // Start GD authorization from this activity
        GoodLibraryWrapper.startGdFragment(this)
    }

    private fun startAllServices() {
        Log.d(TAG, "startBriaService: Starting")
        // The service class comes from ModuleClassFinder, so this activity does not name a
        // concrete service.
        mServiceIntent = Intent(this, ModuleClassFinder.getInstance().serviceClass)
        mServiceIntent!!.putExtra("EXTRA_INTENT_SOURCE", "Intent source is: SplashActivity")

        // An original Intent passed via Extra becomes the next activity to start
        val origIntent = intent.getParcelableExtra<Intent>("ORIGINAL_INTENT")
        if (origIntent != null) {
            val nextIntent = Intent(origIntent)
            // Strips URI grant flags from the copied intent, so forwarding it does not pass on
            // read, write, persistable or prefix URI grants.
            nextIntent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                    Intent.FLAG_GRANT_PREFIX_URI_PERMISSION)
            // Forwards only intents that resolve to an exported activity of this package. Anything
            // else falls back to MainActivity.
            if (isOwnExportedActivity(nextIntent)) {
                mNextIntent = nextIntent
            } else {
                Log.i(TAG, "startAllServices: original intent does not resolve to an exported activity of this app")
            }
            // Must run after mNextIntent is set and after mServiceIntent exists, because it reads
            // the first and writes into the second.
            attachOnboardingExtra(intent)

            val currentIntent = intent
            mTransientState = "ACTION_PREVIOUS_NOT_READY" == currentIntent.action
        }
        IncomingCallWakeLock.releaseWakeLock()
        // Starting the service before binding keeps it alive after unbindService in onDestroy.
        // Only stopService ends it.
        AndroidUtils.startServiceCompat(this, mServiceIntent!!, TAG)
        Log.d(TAG, "startBriaService: BINDING RESULT = " + bindService(mServiceIntent!!, this, Context.BIND_AUTO_CREATE))
    }

    private fun isOwnExportedActivity(next: Intent): Boolean {
        // Returns false when no activity matches, so an unresolvable intent is treated like a
        // foreign one.
        val info = next.resolveActivityInfo(packageManager, 0) ?: return false
        return info.packageName == packageName && info.exported
    }

    private fun attachOnboardingExtra(receivedIntent: Intent?) {
        // Only the received intent is null-checked here. The extra itself is taken from
        // mNextIntent.
        if (receivedIntent == null) {
            CrashInDebug.with(TAG,
                    "The Intent that started this Activity should not be null at this point.")
            return
        }
        // Only a forwarded ACTION_VIEW intent is copied onto the service intent as
        // ORIGINAL_INTENT. Every other action, or a missing next intent, is just logged.
        if (mNextIntent != null && mNextIntent!!.action != null &&
                Intent.ACTION_VIEW == mNextIntent!!.action) {
            mServiceIntent!!.putExtra("ORIGINAL_INTENT", mNextIntent)
        } else {
            val action = if (mNextIntent != null && mNextIntent!!.action != null) mNextIntent!!
                    .action else "null"
            LogUtils.debug(this,
                    "attachOnboardingExtra(): Not attaching onboarding extra because the action is wrong: $action")
        }
    }

    override fun onServiceConnected(name: ComponentName, service: IBinder) {
        Log.d(TAG, "onServiceConnected: " + name.toShortString() + " with Binder "
                + service.toString())
    }

    override fun onServiceDisconnected(name: ComponentName) {
        Log.d(TAG, "onServiceDisconnected: Disconnected!")
        // If the service goes away while this screen waits, the screen closes instead of waiting
        // for steps that may never arrive.
        finish()
    }

    override fun onNullBinding(name: ComponentName) {
        Log.i(TAG, "onNullBinding: " + name.toShortString())
    }

    override fun onAuthorized() {
        Log.d(TAG, "GD: SplashActivity.onAuthorized() is called at the beginning")

        // Repeated authorization callbacks are ignored, so services are not started or subscribed
        // twice.
        if (mGoodAlreadyAuthorized)
            return

        mGoodAlreadyAuthorized = true
        // App-wide post-authorization setup runs before this activity's own startup.
        BriaApplication.getInstance().afterGDIsAuthorized()
        afterGDIsAuthorized()
    }

    private fun afterGDIsAuthorized(){
        // Subscribes to progress before starting the services that drive the steps.
        subscribeInitSteps()
        Log.d(TAG, "GD: SplashActivity.onAuthorized() is called at the end")
        startAllServices()
    }

    override fun onLocked() {
        Log.d(TAG, "GD: SplashActivity.onLocked() called.")
    }

    override fun onUpdateConfig(config: Map<String, Any>) {
        Log.d(TAG, "GD: SplashActivity.onUpdateConfig() called. Parameter: $config")
    }

    override fun onUpdatePolicy(policy: Map<String, Any>) {
        Log.d(TAG, "GD: SplashActivity.onUpdatePolicy() called. Parameter: $policy")
    }

    override fun onUpdateServices() {
        Log.d(TAG, "GD: SplashActivity.onUpdateServices() called.")
    }

    override fun onUpdateEntitlements() {
        Log.d(TAG, "GD: SplashActivity.onUpdateEntitlements() called.")
    }

    override fun onWiped() {
        Log.d(TAG, "GD: SplashActivity.onWiped() called.")
        // Wiping is delegated to MdmUtils with this activity as context.
        MdmUtils.wipeAllData(this@SplashActivity)
        Log.d(TAG, "GD: SplashActivity.onWiped() finished.")
    }

    private fun finishSplash() {
        Log.d(TAG, "Finishing splash: Connected!")

        // Set before the permission check, so even while waiting on CALL_PHONE, onDestroy only
        // unbinds.
        mUnbind = true
        if (mNextIntent?.action == Intent.ACTION_CALL) { // If intent action is CALL, the permission for CALL_PHONE must be granted before starting activity.
            Log.i(TAG, "Finishing splash - action: ACTION_CALL ")
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "Finishing splash - Don't have permission for ACTION_CALL")
                // The request code must match the check in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CALL_PHONE), CP_PERMISSION_CALL_PHONE)
                return
            }
        }

        Log.d(TAG, "Finishing splash: Going to next activity...")
        if (mNextIntent == null) {
            Log.d(TAG, "Starting activity: " + MainActivity::class.java)
            startActivity(Intent(this, MainActivity::class.java))
        } else {
            Log.d(TAG, "Starting activity: $mNextIntent")
            startActivity(mNextIntent)
        }
        // Finishing after starting the next activity removes the splash from the back stack.
        finish()
    }

    override fun onDestroy() {
        Log.d(TAG, "onDestroy: Destroying")
        // Runs unbind or stop after super.onDestroy. stopService is skipped when startAllServices
        // never ran.
        super.onDestroy()
        if (mUnbind) {
            Log.d(TAG, "onDestroy: Unbinding")
            unbindService(this)
        } else {
            Log.d(TAG, "onDestroy: Stopping service")
            mServiceIntent?.let { stopService(it) }
        }
        dispose(mProgressDisposable)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == CP_PERMISSION_CALL_PHONE) {
            // An empty result array, as on a cancelled request, or a denial starts nothing and
            // leaves the splash open.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Only mNextIntent is started here, because only an ACTION_CALL next intent can
                // trigger this request.
                if (mNextIntent != null) {
                    Log.d(TAG, "Starting activity: $mNextIntent")
                    startActivity(mNextIntent)
                    finish()
                }
            }
        }
    }

    private fun dispose(disposable: Disposable?) {
        // Accepts null and already-disposed subscriptions, so repeated calls do nothing extra.
        if (disposable != null && !disposable.isDisposed) {
            disposable.dispose()
        }
    }

    /////////////////////////
    // Recoloring of the status bar and the task description
    /////////////////////////
    fun recolorStatusBar(appName: Int, appIcon: Int) {
        val primaryColor: Int = ContextCompat.getColor(this, R.color.DefColorBrandDefault)

        // The status bar uses a darker shade of the brand color so it stands apart from the
        // content.
        this.window.statusBarColor = Coloring.darkenColor(primaryColor)

        val title: String = getString(appName)
        val bmpColor = ContextCompat.getColor(this, R.color.DefColorBrandDefault)

        @Suppress("DEPRECATION")
        val bitmapTaskDescriptionColor = Coloring.getContrastColor(bmpColor)
        val description: ActivityManager.TaskDescription
        // Chromebooks get only a title. API 28 (P) and later take the icon resource id. Older
        // versions need a Bitmap, so the icon is recolored through colorDrawable and its bitmap is
        // used.
        description = if (Utils.System.isChromebook(applicationContext)) {
            ActivityManager.TaskDescription(title)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ActivityManager.TaskDescription(title, appIcon, bmpColor)
        } else {
            @Suppress("DEPRECATION")
            ActivityManager.TaskDescription(title, (colorDrawable(resources.getDrawable(appIcon), bitmapTaskDescriptionColor) as BitmapDrawable?)!!.bitmap,
                    bmpColor)
        }
        setTaskDescription(description)
    }

    /**
     * Recolors the bottom Navigation bar. Recoloring is done only if [ESetting.FeatureRecolorNavigationBar]
     * setting is enabled and the build is not GoodDynamics.
     */
    private fun recolorNavigationBar() {
        if (Utils.Build.isGoodDynamicsBuild(this)) return
        if (Settings.get(applicationContext).getBool(ESetting.FeatureRecolorNavigationBar)) {
            val primaryColor = ContextCompat.getColor(this, R.color.DefColorBrandDefault)
            // Uses the same darkened brand color as the status bar, so both bars match.
            this.window.navigationBarColor = Coloring.darkenColor(primaryColor)
        }
    }

    /**
     * Colors a drawable with an alternate color using alpha channel colored in unrelated color
     *
     * @param res   [Drawable] to be colored
     * @param color new color
     * @return new colored [BitmapDrawable] for bitmap drawables, otherwise the result of [colorUnknownDrawable]
     */
    fun colorDrawable(res: Drawable?, color: Int): Drawable? {
        return if (res !is BitmapDrawable) {
            colorUnknownDrawable(res, color)
        } else {
            val bitmap = res.bitmap
            // Draws into a new bitmap of the same size and config, so the source bitmap is left
            // unchanged.
            val noAlphaBitmap = Bitmap.createBitmap(bitmap.width,
                    bitmap.height, bitmap.config)
            val p = Paint()
            val canvas = Canvas(noAlphaBitmap)
            // SRC_ATOP keeps the source alpha and replaces its color. Each opaque pixel becomes
            // the given color and transparent pixels stay transparent.
            p.colorFilter = PorterDuffColorFilter(color,
                    PorterDuff.Mode.SRC_ATOP)
            canvas.drawBitmap(bitmap, 0f, 0f, p)
            BitmapDrawable(resources, noAlphaBitmap)
        }
    }

    // Colors a drawable with an alternate color using alpha channel colored in unrelated color
    fun colorUnknownDrawable(res: Drawable?, color: Int): Drawable? {
        var res = res
        res = if (res is DrawableWrapper) {
            // Applies tint and tint mode through the compat wrapper, then returns the unwrapped
            // drawable.
            val wrappedDrawable = DrawableCompat.wrap(res!!)
            DrawableCompat.setTint(wrappedDrawable, color)
            DrawableCompat.setTintMode(wrappedDrawable, PorterDuff.Mode.SRC_ATOP)
            DrawableCompat.unwrap<Drawable>(wrappedDrawable)
        } else {
            try {
                // A null res or a null constant state throws inside the try and falls through to
                // the catch.
                val constantStates = res!!.constantState
                val colored = constantStates!!.newDrawable()
                // mutate() keeps the color filter from affecting other drawables that share the
                // same constant state.
                colored.mutate()
                @Suppress("DEPRECATION")
                colored.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
                colored
            } catch (e: Exception) {
                if (res != null) {
                    Log.d(TAG, "Failed to color unknown drawable: " + res.javaClass.simpleName)
                }
                // On any failure the input is returned uncolored. A null input stays null.
                res
            }
        }
        return res
    }

    companion object {
        private const val TAG = "SplashActivity"
        /**
         * These values must match the splash_app_name_positions integer resource read in
         * updateSplashTitle.
         */
        private const val SPLASH_NAME_POSITION_NONE = 0
        private const val SPLASH_NAME_POSITION_TOP = 1
        private const val SPLASH_NAME_POSITION_BOTTOM = 2
    }
}
