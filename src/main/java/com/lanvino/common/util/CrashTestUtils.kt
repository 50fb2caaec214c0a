package com.lanvino.common.util

import android.app.Activity

/**
 * Crash test codes typed on the dial pad, to check that crashes are reported: "27274" (C R A S H
 * on the keys) followed by "*1" crashes on the main thread and "*2" on a background thread. The
 * closing "#" may be left out.
 */
object CrashTestUtils {
    private const val PREFIX = "27274*"
    private const val MAIN_THREAD = "1"
    private const val BACKGROUND_THREAD = "2"

    /** True when the input was a crash test code (and the crash was started). */
    @JvmStatic
    fun onCall(dialerInput: String?, activity: Activity?): Boolean {
        val code = dialerInput?.trim()?.removeSuffix("#") ?: return false
        if (!code.startsWith(PREFIX)) {
            return false
        }
        val message = "Crash test from the dial pad: $code"
        return when (code.removePrefix(PREFIX)) {
            MAIN_THREAD -> {
                val crash = Runnable { throw RuntimeException(message) }
                if (activity != null) activity.runOnUiThread(crash) else crash.run()
                true
            }
            BACKGROUND_THREAD -> {
                Thread({ throw RuntimeException(message) }, "CrashTest").start()
                true
            }
            else -> false
        }
    }
}
