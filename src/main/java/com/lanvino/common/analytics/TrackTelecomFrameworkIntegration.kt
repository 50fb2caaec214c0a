/*
 * Reports the telecom status once, when the object is built, and then again from the broadcast
 * receiver each time the default dialer changes. The constructor registers the receiver against
 * the application context right away. It stays registered until shutdown is called, and the
 * registered flag makes repeated shutdown calls harmless.
 */
package com.lanvino.common.analytics

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.telecom.TelecomManager
import com.lanvino.common.util.Log

/**
 * Tracks how the app stands with Android's telecom framework: at start it sends whether the device
 * has the framework (FEATURE_TELECOM) and which app is the default dialer, and again each time the
 * user changes the default dialer, until [shutdown].
 */
class TrackTelecomFrameworkIntegration(private val application: Application) {

    /**
     * The broadcast itself is not read; the receiver asks TelecomManager again, so each report
     * shows the dialer as it is now.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            report(defaultDialer())
        }
    }
    private var registered = false

    init {
        report(defaultDialer())
        val filter = IntentFilter(TelecomManager.ACTION_DEFAULT_DIALER_CHANGED)
        // The register call that takes an export flag exists from API 33; older releases use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= 33) {
            application.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            application.registerReceiver(receiver, filter)
        }
        registered = true
    }

    /**
     * This is null when the service is missing, is not a TelecomManager, or has no default dialer.
     */
    private fun defaultDialer(): String? =
            (application.getSystemService(Context.TELECOM_SERVICE) as? TelecomManager)?.defaultDialerPackage

    private fun report(defaultDialer: String?) {
        val hasTelecom = application.packageManager.hasSystemFeature(PackageManager.FEATURE_TELECOM)
        val params = android.os.Bundle().apply {
            putBoolean("has_telecom", hasTelecom)
            // A null dialer never equals the package name, so it reports false.
            putBoolean("is_default_dialer", defaultDialer == application.packageName)
            putString("default_dialer", defaultDialer.orEmpty())
        }
        Analytics.send("telecom_framework_integration", params)
    }

    fun shutdown() {
        if (registered) {
            registered = false
            try {
                application.unregisterReceiver(receiver)
            } catch (e: IllegalArgumentException) {
                Log.w(TAG, "receiver was not registered", e)
            }
        }
    }

    companion object {
        private const val TAG = "TrackTelecomFramework"
    }
}
