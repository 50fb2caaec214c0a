/*
 * Times named pieces of work and logs each duration in milliseconds. Once firebaseIsOk has
 * switched Firebase on, it also records a matching Firebase Performance trace. A Trace takes its
 * start time when it is built, and stop() computes the elapsed time and stops any Firebase trace.
 * startTrace creates the Firebase trace before the Trace, and log/logR wrap a block between start
 * and stop. Traces started before firebaseIsOk never get a Firebase counterpart.
 */
package com.lanvino.common.metrics

import com.lanvino.common.util.Log
import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.Trace as PerfMetricsTrace

object PerfLog {
    fun firebaseIsOk() {
        useFirebase = true
        val firebasePerformance = FirebasePerformance.getInstance()
        firebasePerformance.isPerformanceCollectionEnabled = true
    }

    class Trace(private val what: String, private val firebaseTrace: PerfMetricsTrace?) {
        var duration: Long? = null
            private set
        private val started: Long = System.currentTimeMillis()
        fun stop() {
            duration = System.currentTimeMillis() - started
            Log.inDebug(TAG, "Work: $what took $duration ms")
            firebaseTrace?.stop()
        }

        fun stopAndPrintToLog() {
            stop()
            Log.d(TAG, "Work: $what took $duration ms")
        }
    }

    fun startTrace(what: String): Trace {
        var firebaseTrace: PerfMetricsTrace? = null
        // Firebase names are trimmed, replaced by a fixed placeholder when blank and cut to 100
        // characters. Any exception leaves the Firebase trace null, so local timing still works.
        if (useFirebase) try {
            var firebaseTraceName = what.trim()
            if (firebaseTraceName.isEmpty()) {
                firebaseTraceName = TRACE_NO_NAME
                Log.fail(TAG, "No trace name.")
            }
            if (firebaseTraceName.length > 100) {
                firebaseTraceName = firebaseTraceName.substring(0, 100)
            }
            firebaseTrace = FirebasePerformance.getInstance().newTrace(firebaseTraceName)
            firebaseTrace.start()
        } catch (ex: Exception) {
            Log.fail(TAG, "", ex)
        }
        return Trace(what, firebaseTrace)
    }

    fun log(what: String, block: () -> Unit) {
        val t = startTrace(what)
        block.invoke()
        t.stop()
    }

    inline fun <R> logR(what: String, block: () -> R): R {
        val t = startTrace(what)
        val result = block()
        t.stop()
        return result
    }

    private var useFirebase = false
    private const val TAG = "PerfLog"
    private const val TRACE_NO_NAME = "a_unknown"
}
