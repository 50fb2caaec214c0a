/*
 * Reads the app uid's received and sent byte totals once at construction as a baseline. An
 * io-scheduler interval then samples them each period and logs the change since the previous
 * sample as well as the running totals. If the device keeps no per-uid counters, the first sample
 * stops the interval.
 */
package com.lanvino.common.network

import android.app.Application
import android.net.TrafficStats
import com.lanvino.common.util.Log
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/**
 * Logs how much data the app itself sent and received, once a minute, from the kernel's per-uid
 * counters. Stops with [destroy].
 */
class NetworkTrafficMonitor @JvmOverloads constructor(
        application: Application,
        periodSeconds: Long = 60
) {
    private val uid = application.applicationInfo.uid
    /**
     * Baseline for the first sample, so the first logged change covers the time since
     * construction.
     */
    private var lastRx = TrafficStats.getUidRxBytes(uid)
    private var lastTx = TrafficStats.getUidTxBytes(uid)

    /**
     * The first tick comes one full period after construction, not at once.
     */
    private val disposable: Disposable = Observable.interval(periodSeconds, TimeUnit.SECONDS, Schedulers.io())
            .subscribe({ sample() }, { Log.e(TAG, "sampling failed", it) })

    private fun sample() {
        val rx = TrafficStats.getUidRxBytes(uid)
        val tx = TrafficStats.getUidTxBytes(uid)
        // UNSUPPORTED (-1) when the device keeps no per-uid counters.
        if (rx == TrafficStats.UNSUPPORTED.toLong() || tx == TrafficStats.UNSUPPORTED.toLong()) {
            Log.d(TAG, "per-app traffic counters are not supported")
            // Disposing here ends the interval from inside its own tick, so no later sample runs.
            disposable.dispose()
            return
        }
        // Example: lastRx 2000 and rx 5000 log 3000 B received. The fields then advance so the
        // next change starts from 5000.
        Log.i(TAG, "received ${rx - lastRx} B, sent ${tx - lastTx} B in the last period; total received $rx B, sent $tx B")
        lastRx = rx
        lastTx = tx
    }

    fun destroy() {
        disposable.dispose()
    }

    companion object {
        private const val TAG = "NetworkTrafficMonitor"
    }
}
