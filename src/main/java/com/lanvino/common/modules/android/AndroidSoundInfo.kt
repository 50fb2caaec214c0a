/*
 * Reports whether the device offers hardware echo cancellation, noise suppression, automatic gain
 * control and the low-latency audio feature, and can log all four results. Each flag is queried
 * from the platform lazily on its first read and then cached for the life of the instance.
 */
package com.lanvino.common.modules.android

import android.content.Context
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor

import com.lanvino.common.util.Log

class AndroidSoundInfo(private val context: Context) {
    val LOG_TAG = "AndroidSoundInfo"

    val isNoiseSuppressorAvailable: Boolean by lazy {
        NoiseSuppressor.isAvailable()
    }

    val isAutomaticGainControlAvailable: Boolean by lazy {
        AutomaticGainControl.isAvailable()
    }

    val isAcousticEchoCancelerAvailable: Boolean by lazy {
        AcousticEchoCanceler.isAvailable()
    }

    val isLowLatencyFeatureAvailable: Boolean by lazy {
        context.packageManager.hasSystemFeature("android.hardware.audio.low_latency")
    }

    /**
     * Reading the four properties here triggers any lazy checks not done yet, so the first call
     * also performs the platform queries.
     */
    fun dumpHWAudioEffectsSupportedByDeviceToLog() {
        Log.i(LOG_TAG, "HW AEC: " + (if (isAcousticEchoCancelerAvailable) "supported" else "unsupported"))
        Log.i(LOG_TAG, "HW NS: " + (if (isNoiseSuppressorAvailable) "supported" else "unsupported"))
        Log.i(LOG_TAG, "HW AGC: " + (if (isAutomaticGainControlAvailable) "supported" else "unsupported"))
        Log.i(LOG_TAG, "HW LowLatency: " + (if (isLowLatencyFeatureAvailable) "supported" else "unsupported"))
    }
}
