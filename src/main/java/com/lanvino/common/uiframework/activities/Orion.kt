package com.lanvino.common.uiframework.activities

import android.app.Activity
import android.os.Bundle
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.Log

/**
 * Moves between the app's activities (main, login, ...): screens ask it to show another activity
 * and, optionally, to close their own.
 */
class Orion {

    companion object {
        private const val TAG = "Orion"

        @JvmStatic
        fun get(): Orion = BriaGraph.orion
    }

    fun showActivity(from: Activity, target: IActivityEnum, data: Bundle?, finishCurrent: Boolean) {
        showActivity(from, target, null, data, finishCurrent)
    }

    /**
     * Starts [target] with [action] and [data] and, when [finishCurrent], finishes [from]. A
     * finishing [from] starts nothing.
     */
    fun showActivity(from: Activity, target: IActivityEnum, action: String?, data: Bundle?, finishCurrent: Boolean) {
        if (from.isFinishing) {
            Log.w(TAG, "Not showing ${target.getActivityClass().simpleName}: ${from.javaClass.simpleName} is finishing")
            return
        }
        Log.d(TAG, "Showing ${target.getActivityClass().simpleName} from ${from.javaClass.simpleName}, action $action")
        from.startActivity(BriaGraph.activityResolver.intentFor(from, target, action, data))
        if (finishCurrent) {
            from.finish()
        }
    }
}
