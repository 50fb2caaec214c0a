/*
 * Holds one process-wide wake lock that wakes the device and keeps the screen bright while an
 * incoming call rings. The lock is created on first use and reused afterwards.
 * turnProcessorUpToEleven acquires it with a 60-second timeout and releaseWakeLock can end it
 * sooner; both hold the same monitor, so they never interleave.
 */
package com.lanvino.common.modules.android

import android.content.Context
import android.os.PowerManager

import com.lanvino.common.util.Log

object IncomingCallWakeLock {
    private const val TAG = "IncomingCallWakeLock"
    private var mIncomingCallWakeLock: PowerManager.WakeLock? = null
    private val syncLock = Any()
    fun turnProcessorUpToEleven(context: Context) {
        synchronized(syncLock) {
            if (mIncomingCallWakeLock == null) {
                // If the power service is unavailable, the method returns without creating or
                // acquiring a lock.
                val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager? ?: return
                mIncomingCallWakeLock = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP or PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
                        IncomingCallWakeLock::class.java.name)
            }

            // Make sure we don't run into problems with re-entrance of the wake lock
            if (mIncomingCallWakeLock!!.isHeld) {
                // Wake locks are reference counted, so releasing first keeps the count at one;
                // each call restarts the 60-second timeout and a single releaseWakeLock frees it.
                mIncomingCallWakeLock!!.release()
            }

            // Keep the device awake for a limited time while the incoming call rings
            mIncomingCallWakeLock!!.acquire(60 * 1000)
        }
    }

    fun releaseWakeLock() {
        synchronized(syncLock) {
            if (mIncomingCallWakeLock != null) {
                // Releasing a lock that is not held would throw, so isHeld is checked first.
                if (mIncomingCallWakeLock!!.isHeld) {
                    Log.d(TAG, "Releasing BriaApplication wakeLock")
                    mIncomingCallWakeLock!!.release()
                } else {
                    Log.d(TAG, "BriaApplication wakeLock is not held")
                }
            } else {
                Log.d(TAG, "BriaApplication wakeLock is null")
            }
        }
    }
}
