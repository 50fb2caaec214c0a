/*
 * Records the first non-empty entry point name seen in the process, sends it once to Analytics,
 * and tells each caller whether theirs was that first call.
 */
package com.lanvino.common.modules.android

import com.lanvino.common.analytics.Analytics
import com.lanvino.common.util.Log

object EntryPointTracker {
    private const val TAG = "EntryPointTracker"
    private var entryPoint: String = ""

    fun track(entryPointName: String): FirstCall {
        Log.d(TAG, "Tracking: $entryPointName")
        // An empty name is stored but leaves entryPoint empty, so the next call is still treated
        // as the first one.
        return if (entryPoint.isEmpty()) {
            entryPoint = entryPointName
            Log.d(TAG, "Entry point detected: : $entryPoint")
            // Exceptions from Analytics are swallowed so they do not reach the caller.
            try {
                Analytics.send("application_entry_point", "item_id", entryPoint)
            } catch (e: Exception) {
            }
            FirstCall.Yes
        } else {
            FirstCall.No
        }
    }

    enum class FirstCall {
        Yes, No
    }

}
