package com.lanvino.common.analytics

import com.lanvino.common.modules.android.BackgroundOrForegroundObservable
import com.lanvino.common.modules.android.BackgroundOrForegroundState
import com.lanvino.common.util.Log
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import org.threeten.bp.Clock
import org.threeten.bp.Duration
import org.threeten.bp.Instant

/**
 * Measures how long the app stays in the foreground and in the background: each time the state
 * changes, the time spent in the state just left is sent as an [Analytics] event
 * "background_vs_foreground" (state, seconds). The span before the first change is not known and
 * is not sent.
 */
class BackgroundVsForegroundAnalytics(
        observable: Observable<BackgroundOrForegroundState>,
        private val clock: Clock
) {
    constructor(observableProvider: () -> BackgroundOrForegroundObservable) :
            this(observableProvider().observable, Clock.systemUTC())

    private var state: BackgroundOrForegroundState? = null
    private var since: Instant = clock.instant()

    private val disposable: Disposable = observable.subscribe(
            { onState(it) },
            { Log.e(TAG, "state stream failed", it) })

    @Synchronized
    private fun onState(newState: BackgroundOrForegroundState) {
        val now = clock.instant()
        state?.let { sendSpan(it, Duration.between(since, now)) }
        state = newState
        since = now
    }

    private fun sendSpan(left: BackgroundOrForegroundState, spent: Duration) {
        Analytics.send(EVENT, android.os.Bundle().apply {
            putString("state", left.name)
            putLong("seconds", spent.seconds)
        })
    }

    /** Stops measuring, sending the span of the current state up to now. */
    @Synchronized
    fun destroy() {
        disposable.dispose()
        state?.let { sendSpan(it, Duration.between(since, clock.instant())) }
        state = null
    }

    companion object {
        private const val TAG = "BackgroundVsForegroundAnalytics"
        private const val EVENT = "background_vs_foreground"
    }
}
