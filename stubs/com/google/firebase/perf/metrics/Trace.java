// Stand-in for Firebase Performance Monitoring (com.google.firebase.perf); the monitoring service is outside this build.
package com.google.firebase.perf.metrics;

import android.os.SystemClock;
import android.util.Log;

import com.google.firebase.perf.FirebasePerformance;

/**
 * Times a piece of work between start() and stop() and, when the collection is enabled, logs
 * how long it took. A second start or stop is ignored.
 */
public class Trace {

    private static final String TAG = "FirebasePerfTrace";

    private final String mName;
    private final FirebasePerformance mOwner;
    private long mStartedAt = -1L;
    private long mDurationMs = -1L;

    public Trace(String name, FirebasePerformance owner) {
        mName = name;
        mOwner = owner;
    }

    public synchronized void start() {
        if (mStartedAt < 0) {
            mStartedAt = SystemClock.elapsedRealtime();
        }
    }

    public synchronized void stop() {
        if (mStartedAt < 0 || mDurationMs >= 0) {
            return;
        }
        mDurationMs = SystemClock.elapsedRealtime() - mStartedAt;
        if (mOwner.isPerformanceCollectionEnabled()) {
            Log.i(TAG, "Trace " + mName + ": " + mDurationMs + " ms");
        }
    }
}
