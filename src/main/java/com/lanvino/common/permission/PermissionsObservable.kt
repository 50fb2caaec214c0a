/*
 * Publishes the grant state of READ_CONTACTS, WRITE_CONTACTS and RECORD_AUDIO as Flowables of
 * Boolean. Each permission has its own processor, and checkAllPermissions refreshes all three at
 * once. That happens on construction, whenever any activity starts, and when the caller reports a
 * permission result. Subscribers see only changes, and the latest value is replayed on subscribe.
 */
package com.lanvino.common.permission

import android.Manifest
import android.app.Activity
import android.app.Application
import android.os.Bundle
import io.reactivex.Flowable
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.processors.FlowableProcessor

class PermissionsObservable(
        private val application: Application,
        private val permissionChecker: PermissionChecker,
) {

    /**
     * Starts at false and replays the latest value to new subscribers; toSerialized lets onNext be
     * called from different threads.
     */
    private val readContactsProcessor: FlowableProcessor<Boolean> = BehaviorProcessor.createDefault(false).toSerialized()
    private val writeContactsProcessor: FlowableProcessor<Boolean> = BehaviorProcessor.createDefault(false).toSerialized()
    private val recordAudioProcessor: FlowableProcessor<Boolean> = BehaviorProcessor.createDefault(false).toSerialized()

    /**
     * Starting an activity triggers a recheck, so grants changed in system settings are picked up
     * when the user returns.
     */
    private val activityLifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityStarted(activity: Activity) {
            checkAllPermissions()
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

        override fun onActivityResumed(activity: Activity) {}

        override fun onActivityPaused(activity: Activity) {}

        override fun onActivityStopped(activity: Activity) {}

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

        override fun onActivityDestroyed(activity: Activity) {}
    }

    init {
        application.registerActivityLifecycleCallbacks(activityLifecycleCallbacks)
        checkAllPermissions()
    }

    /**
     * Stops the activity-start rechecks; the Flowables stay subscribable but update only through
     * onRequestPermissionsResult.
     */
    fun shutdown() {
        application.unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks)
    }

    /**
     * Each access builds a new chain; distinctUntilChanged drops repeated values, so a recheck
     * with no change emits nothing.
     */
    val readContacts: Flowable<Boolean> get() = readContactsProcessor.distinctUntilChanged()

    val writeContacts: Flowable<Boolean> get() = writeContactsProcessor.distinctUntilChanged()

    val recordAudio: Flowable<Boolean> get() = recordAudioProcessor.distinctUntilChanged()

    /**
     * Callers should invoke this after a permission request finishes so the new grants are
     * published.
     */
    fun onRequestPermissionsResult() {
        checkAllPermissions()
    }

    private fun checkAllPermissions() {
        readContactsProcessor.onNext(permissionChecker.isPermissionGranted(Manifest.permission.READ_CONTACTS))
        writeContactsProcessor.onNext(permissionChecker.isPermissionGranted(Manifest.permission.WRITE_CONTACTS))
        recordAudioProcessor.onNext(permissionChecker.isPermissionGranted(Manifest.permission.RECORD_AUDIO))
    }
}
