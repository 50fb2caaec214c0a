/*
 * Keeps a list of activities that have been created and not yet destroyed, and turns activity
 * lifecycle events into foreground or background reports. track must be called to register the
 * callbacks; until then the list stays empty and nothing is reported. Starts and resumes report
 * Foreground directly, while each stop checks every living activity and reports Background only
 * when none is still at least STARTED. While isApplicationShuttingDown returns true, creations are
 * not recorded and Foreground is not reported, but removals on destroy and Background reports
 * still happen.
 */
package com.lanvino.common.modules.android

import android.app.Activity
import android.app.Application
import android.os.Bundle

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.common.uiframework.activities.ActivityLifecycleCallbacksAdapter
import com.lanvino.common.util.Log

class LivingActivitiesTracker(private val application: Application, private val backgroundOrForegroundObservable: BackgroundOrForegroundObservable, private val isApplicationShuttingDown: () -> Boolean) {
    private val mLivingActivities = mutableListOf<Activity>()
    /**
     * Returns the backing list itself, not a copy, so the caller sees later additions and
     * removals.
     */
    fun getLivingActivities(): List<Activity> = mLivingActivities

    /**
     * Each call registers another set of callbacks, so calling it twice would add every created
     * activity to the list twice.
     */
    fun track() {
        application.registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacksAdapter() {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                Log.d(LOG_TAG, "On activity created: $activity")
                // Activities created during shutdown are never added, so they never count in the
                // started check.
                if (isApplicationShuttingDown()) return
                mLivingActivities.add(activity)
            }

            override fun onActivityStarted(activity: Activity) {
                super.onActivityStarted(activity)
                Log.d(LOG_TAG, "onActivityStarted: $activity")
                if (isApplicationShuttingDown()) return
                backgroundOrForegroundObservable.notify(BackgroundOrForegroundState.Foreground)
            }

            override fun onActivityResumed(activity: Activity) {
                Log.d(LOG_TAG, "On activity resumed: $activity")
                if (isApplicationShuttingDown()) return
                if (activity is AbstractActivity) {
                    // Only AbstractActivity instances are passed to setFocusedActivity; other
                    // activities skip that call.
                    AbstractActivity.setFocusedActivity(activity)
                }
                backgroundOrForegroundObservable.notify(BackgroundOrForegroundState.Foreground)
            }

            override fun onActivityStopped(activity: Activity) {
                Log.d(LOG_TAG, "onActivityStopped: $activity")
                // A stopped activity stays in the list; only onActivityDestroyed removes it.
                recalcBackgroundOrForegroundState()
                super.onActivityStopped(activity)
            }

            override fun onActivityDestroyed(activity: Activity) {
                Log.d(LOG_TAG, "onActivityDestroyed: $activity")
                mLivingActivities.remove(activity)
            }
        })
    }

    private fun recalcBackgroundOrForegroundState() {
        // Activities that are not LifecycleOwners count as not started. Example: with A stopped
        // and B still started, anyStarted is true and Foreground is sent, which notify drops if
        // the state is already Foreground.
        val anyStarted = getLivingActivities().any { (it as? LifecycleOwner)?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) ?: false }
        if (anyStarted) {
            if (!isApplicationShuttingDown()) backgroundOrForegroundObservable.notify(BackgroundOrForegroundState.Foreground)
        } else {
            // Background is reported even during shutdown, unlike Foreground.
            backgroundOrForegroundObservable.notify(BackgroundOrForegroundState.Background)
        }
    }

    companion object {
        private const val LOG_TAG = "LivingActivitiesTracker"
    }
}
