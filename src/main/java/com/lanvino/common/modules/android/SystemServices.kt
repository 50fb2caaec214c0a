package com.lanvino.common.modules.android

import android.app.AlarmManager
import android.app.Application
import android.content.Context
import android.hardware.SensorManager
import android.media.AudioManager
import android.net.ConnectivityManager
import android.os.PowerManager
import android.telephony.TelephonyManager
import android.view.WindowManager
import androidx.biometric.BiometricManager

/**
 * The Android system services the controllers use, each looked up once from the application
 * context on first use.
 */
class SystemServices(private val application: Application) {

    val audioManager: AudioManager by lazy { service<AudioManager>(Context.AUDIO_SERVICE) }
    val alarmManager: AlarmManager by lazy { service<AlarmManager>(Context.ALARM_SERVICE) }
    val powerManager: PowerManager by lazy { service<PowerManager>(Context.POWER_SERVICE) }
    val sensorManager: SensorManager by lazy { service<SensorManager>(Context.SENSOR_SERVICE) }
    val telephonyManager: TelephonyManager by lazy { service<TelephonyManager>(Context.TELEPHONY_SERVICE) }

    /** The window manager of the application context, for views shown over other apps. */
    val applicationWindowManager: WindowManager by lazy { service<WindowManager>(Context.WINDOW_SERVICE) }

    val biometricManager: BiometricManager by lazy { BiometricManager.from(application) }

    val connectivityManager: ConnectivityManager by lazy {
        service<ConnectivityManager>(Context.CONNECTIVITY_SERVICE)
    }

    private inline fun <reified T> service(name: String): T =
            application.getSystemService(name) as? T
                    ?: throw IllegalStateException("System service $name is not available")
}
