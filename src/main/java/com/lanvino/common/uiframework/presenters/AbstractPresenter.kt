package com.lanvino.common.uiframework.presenters

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.os.Handler
import android.os.Looper
import androidx.annotation.StringRes
import com.lanvino.common.R
import com.lanvino.common.controller.ClientConfig
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.network.INetworkObserver
import com.lanvino.common.permission.PermissionChecker
import com.lanvino.common.util.Log
import com.lanvino.common.util.ThreadExecutors
import io.reactivex.disposables.Disposable
import java.util.EnumSet

/**
 * The logic behind one screen. The [PresenterManager] creates it (then [onCreate]) the first time
 * its screen asks for it and keeps it while the screen is re-created (e.g. on rotation), until the
 * screen destroys it or the manager shuts down ([onDestroy]).
 *
 * The screen subscribes between start and stop; the presenter talks to it only through
 * [firePresenterEvent], whose events reach the subscribed observer on the main thread. While it is
 * started, the screen also gets colour changes ([subscribeColorObserver]) and permission requests
 * ([requestOnePermission], [requestMultiplePermissions]) from here.
 */
abstract class AbstractPresenter : IPresenterContext {

    companion object {
        private const val TAG = "AbstractPresenter"

        /**
         * Every branding colour setting (the settings whose name starts with "Color"). A change to
         * one of them recolours the subscribed screen.
         */
        @JvmField
        val ColorSettings: Set<ESetting> = ESetting.values().filterTo(EnumSet.noneOf(ESetting::class.java)) { it.name.startsWith("Color") }
    }

    /**
     * How a presenter asks its screen to request permissions from the system.
     */
    interface IPermissionsRequestObserver {
        fun requestOnePermission(permission: String, requestCode: Int, rationale: String)

        fun requestMultiplePermissions(permissions: Set<String>, requestCode: Int, rationale: String)
    }

    @JvmField
    protected val mLazy = AbstractPresenterLazies(this)

    private val mMainHandler = Handler(Looper.getMainLooper())

    @Volatile
    private var mObserver: IPresenterObserver? = null
    private var mColorObserver: IColorChangedObserver? = null
    private var mPermissionsRequestObserver: IPermissionsRequestObserver? = null
    private var mInTabletMode = false

    /**
     * Held here because settings keep their observers weakly.
     */
    private val mColorSettingsObserver = object : ISettingsObserver {
        override fun onSettingsChanged(changedSettings: Set<ESetting>) {
            val changedColors = changedSettings.filterTo(EnumSet.noneOf(ESetting::class.java)) { it in ColorSettings }
            if (changedColors.isNotEmpty()) {
                runOnMainThread { mColorObserver?.onColorsChanged(changedColors) }
            }
        }
    }

    /* Lifecycle */

    open fun onCreate() {
        debug("Presenter created")
    }

    open fun onDestroy() {
        debug("Presenter destroyed")
        unsubscribe()
        unsubscribeColorObserver()
        unsubscribePermissionsRequestObserver()
        mMainHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Called after an observer subscribed; a presenter typically pushes its current state here.
     */
    protected open fun onSubscribe() {}

    /**
     * Called after the observer unsubscribed.
     */
    protected open fun onUnsubscribe() {}

    /* Observers */

    /**
     * One observer at a time: a new one replaces the previous (the old screen instance after a
     * re-creation).
     */
    fun subscribe(observer: IPresenterObserver) {
        mObserver = observer
        onSubscribe()
    }

    fun unsubscribe() {
        if (mObserver != null) {
            mObserver = null
            onUnsubscribe()
        }
    }

    protected val isSubscribed: Boolean
        get() = mObserver != null

    fun subscribeColorObserver(observer: IColorChangedObserver) {
        if (mColorObserver == null) {
            BriaGraph.settings.attachWeakObserver(mColorSettingsObserver, ColorSettings)
        }
        mColorObserver = observer
    }

    fun unsubscribeColorObserver() {
        if (mColorObserver != null) {
            mColorObserver = null
            BriaGraph.settings.detachObserver(mColorSettingsObserver)
        }
    }

    fun subscribePermissionsRequestObserver(observer: IPermissionsRequestObserver) {
        mPermissionsRequestObserver = observer
    }

    fun unsubscribePermissionsRequestObserver() {
        mPermissionsRequestObserver = null
    }

    /* Events */

    fun firePresenterEvent(type: IPresenterEventTypeEnum) {
        firePresenterEvent(type, null, 0)
    }

    fun firePresenterEvent(event: IPresenterEventTypeEnum, data: Any?) {
        firePresenterEvent(event, data, 0)
    }

    /**
     * Delivers to the observer subscribed at delivery time: at once when called on the main thread
     * without delay, otherwise posted to the main thread. Without an observer the event is
     * dropped.
     */
    fun firePresenterEvent(type: IPresenterEventTypeEnum, data: Any?, delayMs: Int) {
        val event = PresenterEvent(type, data)
        val deliver = Runnable {
            val observer = mObserver
            if (observer != null) {
                observer.onPresenterEvent2(event)
            } else {
                debug("No observer for event $type, dropped")
            }
        }
        if (delayMs <= 0 && Looper.myLooper() == Looper.getMainLooper()) {
            deliver.run()
        } else {
            mMainHandler.postDelayed(deliver, delayMs.coerceAtLeast(0).toLong())
        }
    }

    fun firePresenterEventDelayed(type: IPresenterEventTypeEnum, delayMs: Int) {
        firePresenterEvent(type, null, delayMs)
    }

    /* Permissions */

    val permissionChecker: PermissionChecker
        get() = BriaGraph.permissionChecker

    /**
     * Asks the started screen to request the permission; not possible while no screen is started.
     */
    fun requestOnePermission(permission: String, requestCode: Int, rationale: String) {
        val observer = mPermissionsRequestObserver
        if (observer == null) {
            Log.w(TAG, "${javaClass.simpleName}: no screen to request $permission")
            return
        }
        observer.requestOnePermission(permission, requestCode, rationale)
    }

    fun requestMultiplePermissions(permissions: Set<String>, requestCode: Int, rationale: String) {
        val observer = mPermissionsRequestObserver
        if (observer == null) {
            Log.w(TAG, "${javaClass.simpleName}: no screen to request $permissions")
            return
        }
        observer.requestMultiplePermissions(permissions, requestCode, rationale)
    }

    /**
     * Runs whatever [mLazy]'s permission helper was waiting for with this request code.
     */
    open fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        val allGranted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        mLazy.permissionHelper.handlePermissionResult(requestCode, allGranted)
    }

    /**
     * The user closed the explanation without letting the request happen: counts as denied.
     */
    open fun explanationDialogCancelled(requestCode: Int) {
        mLazy.permissionHelper.handlePermissionResult(requestCode, false)
    }

    open fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        debug("Activity result: requestCode = $requestCode, resultCode = $resultCode")
    }

    /* Helpers */

    override fun getContext(): Context = BriaGraph.application

    override fun getResources(): Resources = context.resources

    fun getString(@StringRes resId: Int): String = context.getString(resId)

    fun getString(@StringRes resId: Int, vararg formatArgs: Any?): String = context.getString(resId, *formatArgs)

    /**
     * The colour (as a branding colour string) of the screen's toolbar.
     */
    override fun getToolbarColor(): String = BriaGraph.settings.getStr(ESetting.ColorNavBar)

    /**
     * Accounts register only over Wi-Fi (a branding feature).
     */
    val isWifiOnlyRegistration: Boolean
        get() = BriaGraph.settings.getBool(ESetting.FeatureWifiOnlyRegistration)

    fun noWiFiConnectivity(): Boolean =
        BriaGraph.networkModule.connectionType != INetworkObserver.ENetworkType.WIFI

    /**
     * The name of a registration channel as the user reads it (e.g. in an account's error list).
     */
    fun getChannelDisplayName(channel: ERegistrationChannel): String = when (channel) {
        ERegistrationChannel.Sip -> getString(R.string.tRegistrationChannelSip)
        ERegistrationChannel.Xmpp -> getString(R.string.tRegistrationChannelXmpp)
        ERegistrationChannel.XmppProxy -> getString(R.string.tRegistrationChannelXmppProxy)
        ERegistrationChannel.PublicPush -> getString(R.string.tRegistrationChannelPublicPush)
        ERegistrationChannel.LegacyPush -> getString(R.string.tRegistrationChannelLegacyPush)
        ERegistrationChannel.RemoteSync -> getString(R.string.tRegistrationChannelRemoteSync)
        else -> channel.name
    }

    open fun setInTabletMode(inTabletMode: Boolean) {
        mInTabletMode = inTabletMode
    }

    fun isInTabletMode(): Boolean = mInTabletMode

    protected fun offloadLightWork(runnable: Runnable): Boolean = ThreadExecutors.scheduleLightWork(runnable)

    protected fun dispose(disposable: Disposable?) {
        disposable?.dispose()
    }

    protected fun debug(msg: String) {
        if (ClientConfig.get().isDebugMode) {
            Log.d(javaClass.simpleName, msg)
        }
    }

    private fun runOnMainThread(action: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action()
        } else {
            mMainHandler.post(action)
        }
    }
}
