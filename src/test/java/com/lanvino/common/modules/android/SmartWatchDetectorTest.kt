package com.lanvino.common.modules.android

import android.app.Application
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.content.Intent

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class SmartWatchDetectorTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    private fun device(address: String, deviceClass: Int): BluetoothDevice {
        val device = ShadowBluetoothDevice.newInstance(address)
        val btClass = ReflectionHelpers.callConstructor(BluetoothClass::class.java,
            ClassParameter.from(Int::class.javaPrimitiveType, deviceClass))
        shadowOf(device).setBluetoothClass(btClass)
        return device
    }

    private fun send(action: String, device: BluetoothDevice) {
        app.sendBroadcast(Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun followsConnectedWearablesOnly() {
        val detector = SmartWatchDetector(app, { Any() })
        val watch = device("00:11:22:33:44:55", BluetoothClass.Device.WEARABLE_WRIST_WATCH)
        val headset = device("66:77:88:99:AA:BB", BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES)

        send(BluetoothDevice.ACTION_ACL_CONNECTED, headset)
        assertFalse(detector.isSmartWatchConnected)

        send(BluetoothDevice.ACTION_ACL_CONNECTED, watch)
        assertTrue(detector.isSmartWatchConnected)

        send(BluetoothDevice.ACTION_ACL_DISCONNECTED, watch)
        assertFalse(detector.isSmartWatchConnected)
        detector.shutdown()
    }
}
