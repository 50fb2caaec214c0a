/*
 * Tracks whether a charger is plugged in and tells observers of each change, but only while
 * FeatureLogoutWhenCharging is on and provisioning reports LoggedIn. The starting value comes from
 * the battery status when the object is built; after that the receiver registered in init turns
 * power connected and disconnected broadcasts into onPowerChanged calls. Observers register
 * through observable; destroy removes the receiver.
 */
package com.lanvino.common.controller.power

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build

import com.lanvino.common.controller.provisioning.core.EProvisioningState
import com.lanvino.common.controller.provisioning.core.IProvisioning
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.Log
import com.lanvino.common.util.SyncObservableDelegate

/**
 * Watches the charger for the "log out when charging" feature: while the brand has the feature on
 * and the user is logged in through provisioning, observers hear when a charger is plugged in or
 * out (the screen then schedules or cancels the logout).
 */
class PowerCtrl(
    private val application: Application,
    private val settings: Settings,
    private val provisioning: IProvisioning,
) {
    /** Told of every change of the charger while the feature applies. */
    interface IObserver {
        fun onPowerConnectionStateChanged(connected: Boolean)
    }

    private val observers = SyncObservableDelegate<IObserver>()

    val observable: IObservable<IObserver> get() = observers

    /** A charger is plugged in. */
    @Volatile
    var isConnected: Boolean = readConnected()
        private set

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val connected = when (intent.action) {
                Intent.ACTION_POWER_CONNECTED -> true
                Intent.ACTION_POWER_DISCONNECTED -> false
                else -> return
            }
            onPowerChanged(connected)
        }
    }

    init {
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_POWER_CONNECTED)
            addAction(Intent.ACTION_POWER_DISCONNECTED)
        }
        // From Android 13 a flag sets whether other apps may send to the receiver; not exported
        // still lets these system broadcasts through.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            application.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            application.registerReceiver(receiver, filter)
        }
    }

    internal fun onPowerChanged(connected: Boolean) {
        // Repeated broadcasts with no change are ignored, so observers hear each change once.
        if (connected == isConnected) return
        isConnected = connected
        if (!settings.getBool(ESetting.FeatureLogoutWhenCharging) || provisioning.loginState != EProvisioningState.LoggedIn) {
            Log.d(TAG, "Charger ${if (connected) "in" else "out"}; logout when charging does not apply")
            return
        }
        observers.notifyObservers { it.onPowerConnectionStateChanged(connected) }
    }

    private fun readConnected(): Boolean {
        // With no receiver this returns the last sticky battery broadcast; EXTRA_PLUGGED is 0 on
        // battery and non-zero for any charger, and a null result counts as not connected.
        val status = application.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        return (status?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0
    }

    /**
     * Unregistering twice throws IllegalArgumentException, caught here, so a second call only
     * logs.
     */
    fun destroy() {
        try {
            application.unregisterReceiver(receiver)
        } catch (e: IllegalArgumentException) {
            Log.w(TAG, "Receiver already gone: $e")
        }
    }

    companion object {
        private const val TAG = "PowerCtrl"
    }
}
