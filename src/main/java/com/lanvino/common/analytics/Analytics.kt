// Stand-in for the usage-analytics service, which is not part of this build: events go to the log only.
package com.lanvino.common.analytics

import android.app.Activity
import android.os.Bundle
import com.lanvino.common.util.Log

/**
 * Usage events of the app. No analytics service is part of this build, so every event is written
 * to the log under the tag "Analytics", with its parameters, and goes nowhere else.
 */
object Analytics {
    private const val TAG = "Analytics"

    @JvmStatic
    fun send(event: String) {
        Log.i(TAG, event)
    }

    @JvmStatic
    fun send(event: String, key: String, value: String?) {
        Log.i(TAG, "$event {$key=$value}")
    }

    @JvmStatic
    fun send(event: String, params: Bundle) {
        val text = params.keySet().sorted().joinToString(", ") { "$it=${params.get(it)}" }
        Log.i(TAG, "$event {$text}")
    }

    /** The screen the user now sees, by name and implementing class. */
    @JvmStatic
    fun setCurrentScreen(activity: Activity?, screenName: String?, screenClass: String?) {
        Log.i(TAG, "screen $screenName ($screenClass) in ${activity?.javaClass?.simpleName}")
    }

    /** Clicks and long clicks on views, as "screen#id" (see metrics.UiInteractions). */
    object UiInteraction {
        @JvmStatic
        fun logInteraction(type: String, interaction: String) {
            send("ui_interaction", type, interaction)
        }
    }
}
