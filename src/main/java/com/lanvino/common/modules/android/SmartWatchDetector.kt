package com.lanvino.common.modules.android

import android.app.Application
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

import com.lanvino.common.util.Log

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * Tells whether a paired wearable (a Bluetooth device of the wearable major class, such as a
 * smart watch) is connected to the phone.
 *
 * At start the wearables already connected over GATT are taken from the BluetoothManager; after
 * that the ACL connect and disconnect broadcasts keep the set of connected wearables. Without the
 * Bluetooth permission or a Bluetooth adapter no wearable is seen, so the answer is false.
 *
 * videoController is taken as the graph builds the detector (typed loosely, as VideoController
 * takes the detector); nothing in the callers says what the detector asks of it, so it is not read.
 */
class SmartWatchDetector(
    private val application: Application,
    @Suppress("UNUSED_PARAMETER") videoController: () -> Any
) {
    private val connectedWatches = HashSet<String>()
    private val connectedSubject = BehaviorSubject.createDefault(false)

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val device = deviceOf(intent) ?: return
            if (!isWearable(device)) return
            when (intent.action) {
                BluetoothDevice.ACTION_ACL_CONNECTED -> update { connectedWatches.add(device.address) }
                BluetoothDevice.ACTION_ACL_DISCONNECTED -> update { connectedWatches.remove(device.address) }
            }
        }
    }

    init {
        val manager = application.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?
        try {
            manager?.getConnectedDevices(BluetoothProfile.GATT)
                ?.filter { isWearable(it) }
                ?.forEach { device -> update { connectedWatches.add(device.address) } }
        } catch (e: SecurityException) {
            Log.w(TAG, "No Bluetooth permission, connected wearables unknown: $e")
        }
        val filter = IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
            addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        }
        // The ACL broadcasts come from the Bluetooth system process.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            application.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            application.registerReceiver(receiver, filter)
        }
    }

    /** True while at least one wearable is connected. */
    val isSmartWatchConnected: Boolean
        get() = synchronized(connectedWatches) { connectedWatches.isNotEmpty() }

    /** Emits the current [isSmartWatchConnected] and then each change of it. */
    val smartWatchConnectedObservable: Observable<Boolean>
        get() = connectedSubject.distinctUntilChanged()

    /** Stops following the Bluetooth connections; called once at shutdown. */
    fun shutdown() {
        application.unregisterReceiver(receiver)
        update { connectedWatches.clear() }
        connectedSubject.onComplete()
    }

    private inline fun update(change: () -> Unit) {
        val connected = synchronized(connectedWatches) {
            change()
            connectedWatches.isNotEmpty()
        }
        connectedSubject.onNext(connected)
    }

    private fun deviceOf(intent: Intent): BluetoothDevice? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
        }

    private fun isWearable(device: BluetoothDevice): Boolean = try {
        device.bluetoothClass?.majorDeviceClass == BluetoothClass.Device.Major.WEARABLE
    } catch (e: SecurityException) {
        false
    }

    companion object {
        private const val TAG = "SmartWatchDetector"
    }
}
