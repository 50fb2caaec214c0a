/*
 * Switches Android StrictMode on or off for the process and remembers which state it last set.
 * Enabling detects all thread and VM violations and logs them. Thread violations also flash the
 * screen. Each given activity class is limited to one live instance, so extra instances are
 * reported.
 */
package com.lanvino.common.debugging

import android.annotation.SuppressLint
import android.app.Activity
import android.os.StrictMode.ThreadPolicy
import android.os.StrictMode.VmPolicy

object StrictMode {
    private var mIsStrictMode = false

    val isStrictMode: Boolean
        get() = mIsStrictMode

    @SuppressLint("NewApi")
    fun enableStrictMode(vararg activities: Class<out Activity>?) {
        val threadBuilder = ThreadPolicy.Builder()
            .detectAll()
            .penaltyLog()
        val vmBuilder = VmPolicy.Builder()
            .detectAll()
            .penaltyLog()
        threadBuilder.penaltyFlashScreen()
        // The null check covers Java callers that pass a null array.
        if (activities != null && activities.size > 0) {
            for (activity in activities) vmBuilder.setClassInstanceLimit(activity, 1)
        }
        android.os.StrictMode.setThreadPolicy(threadBuilder.build())
        android.os.StrictMode.setVmPolicy(vmBuilder.build())
        mIsStrictMode = true
    }

    @SuppressLint("NewApi")
    fun disableStrictMode() {
        // LAX policies detect nothing, which undoes what enableStrictMode set.
        android.os.StrictMode.setThreadPolicy(ThreadPolicy.LAX)
        android.os.StrictMode.setVmPolicy(VmPolicy.LAX)
        mIsStrictMode = false
    }

    fun installForDebug() {
    }
}
