package com.lanvino.common.ui

import android.os.Looper
import com.lanvino.common.util.CrashInDebug

/** Dialogs may only be built on the main thread; building one elsewhere is reported. */
object CreateDialogThreadCheck {
    private const val TAG = "CreateDialogThreadCheck"

    @JvmStatic
    fun check() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            CrashInDebug.with(TAG, "Dialog created on thread ${Thread.currentThread().name}, not on the main thread")
        }
    }
}
