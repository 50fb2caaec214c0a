package com.lanvino.common.modules.android

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.Log

/**
 * Shows long toasts from any thread (they are posted to the main thread). A toast meant for the
 * user while the app is on screen is dropped, and only logged, when the app is in the background.
 */
class Toaster(
        private val context: () -> Context = { BriaGraph.application },
        private val state: () -> BackgroundOrForegroundState = { BriaGraph.backgroundOrForegroundObservable.currentState }) {

    private val mainHandler = Handler(Looper.getMainLooper())

    fun toastLongWhenInForeground(message: String) {
        if (state() == BackgroundOrForegroundState.Foreground) {
            show(message)
        } else {
            Log.i(TAG, "In background, toast not shown: $message")
        }
    }

    fun toastLongWhenInBackgroundOrForeground(message: String) {
        show(message)
    }

    private fun show(message: String) {
        val appContext = context()
        mainHandler.post { Toast.makeText(appContext, message, Toast.LENGTH_LONG).show() }
    }

    private companion object {
        const val TAG = "Toaster"
    }
}
