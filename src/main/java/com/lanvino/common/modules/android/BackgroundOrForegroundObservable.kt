/*
 * Tracks whether the app is in the background or the foreground and publishes changes to
 * subscribers. A screen-off broadcast and the UI-hidden memory trim level report Background from
 * inside the class, and callers of notify report any other change. The state starts as Background,
 * both listeners are registered at construction, and shutdown must be called to unregister them.
 * notify forwards only real changes to a serialized subject, and the exposed stream waits one
 * second so brief flips settle into the last state.
 */
package com.lanvino.common.modules.android

import android.app.Application
import android.content.BroadcastReceiver
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration

import com.lanvino.common.util.Log

import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

import java.util.concurrent.TimeUnit

/**
 * This class provides observable to be notified about application [BackgroundOrForegroundState].
 */
class BackgroundOrForegroundObservable(private val application: Application) {

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.d(LOG_TAG, "Screen turning off: onReceive(ACTION_SCREEN_OFF)")
            this@BackgroundOrForegroundObservable.notify(BackgroundOrForegroundState.Background)
        }
    }

    private val componentCallbacks = object : ComponentCallbacks2 {
        override fun onTrimMemory(level: Int) {
            Log.d(LOG_TAG, "onTrimMemory(), level = $level")
            // Only TRIM_MEMORY_UI_HIDDEN means going to the background; other trim levels are
            // logged and ignored.
            if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
                this@BackgroundOrForegroundObservable.notify(BackgroundOrForegroundState.Background)
            }
        }

        override fun onConfigurationChanged(newConfig: Configuration) {}
        override fun onLowMemory() {}
    }

    var currentState: BackgroundOrForegroundState
        private set
    private val mObservable: Subject<BackgroundOrForegroundState>

    init {
        currentState = BackgroundOrForegroundState.Background
        // toSerialized lets the broadcast receiver, the component callback and other callers of
        // notify emit without overlapping onNext calls.
        mObservable = PublishSubject.create<BackgroundOrForegroundState>().toSerialized()
        val filter = IntentFilter(Intent.ACTION_SCREEN_OFF)
        application.registerReceiver(receiver, filter)
        application.registerComponentCallbacks(componentCallbacks)
    }

    fun shutdown() {
        application.unregisterReceiver(receiver)
        application.unregisterComponentCallbacks(componentCallbacks)
    }

    fun notify(currentState: BackgroundOrForegroundState) {
        Log.i(LOG_TAG, "App is in: ${this.currentState}, new state: $currentState")
        // Repeated states are dropped, so Background then Background emits once, and because the
        // start state is Background, a first Background notify emits nothing.
        if (this.currentState != currentState) {
            mObservable.onNext(currentState)
            this.currentState = currentState
        }
    }

    /**
     * Each read builds a new chain on the PublishSubject, so a subscriber sees only changes after
     * it subscribes; Foreground then Background within one second emits only Background.
     */
    val observable: Observable<BackgroundOrForegroundState>
        get() = mObservable
                .debounce(1, TimeUnit.SECONDS, Schedulers.computation())
                .distinctUntilChanged()

    companion object {
        private const val LOG_TAG = "BackgroundOrForegroundObservable"
    }
}
