package com.lanvino.common.uiframework.helpers

import android.content.Context
import android.os.PowerManager
import com.lanvino.common.util.Log

/**
 * Turns the screen off while something is near the proximity sensor (the phone at the ear during a
 * call), through the system's proximity wake lock.
 */
class ProximityManager {

    companion object {
        private const val TAG = "ProximityManager"
    }

    private var mWakeLock: PowerManager.WakeLock? = null

    /**
     * Holds the proximity wake lock while [enabled]; devices without one are left alone.
     */
    @Synchronized
    fun setEnabled(context: Context, enabled: Boolean) {
        if (enabled) {
            if (mWakeLock == null) {
                val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                if (!powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                    Log.w(TAG, "Proximity wake lock not supported")
                    return
                }
                mWakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "$TAG:call").apply {
                    setReferenceCounted(false)
                    acquire()
                }
            }
        } else {
            release()
        }
    }

    @Synchronized
    fun destroy() {
        release()
    }

    private fun release() {
        mWakeLock?.let {
            if (it.isHeld) {
                // Waits for the object to move away before the screen comes back on.
                it.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY)
            }
        }
        mWakeLock = null
    }
}
