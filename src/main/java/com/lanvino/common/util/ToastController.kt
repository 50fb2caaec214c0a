package com.lanvino.common.util

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

/** Shows toasts from any thread: off the main thread the toast is posted to it. */
class ToastController(context: Context) {
    private val context: Context = context.applicationContext ?: context

    fun makeToast(message: CharSequence, long: Boolean) {
        val show = Runnable {
            Toast.makeText(context, message, if (long) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run()
        } else {
            Handler(Looper.getMainLooper()).post(show)
        }
    }
}
