// Stand-in for Firebase Performance Monitoring (com.google.firebase.perf); the monitoring service is outside this build.
package com.google.firebase.perf;

import com.google.firebase.perf.metrics.Trace;

/**
 * Hands out traces. Nothing is sent anywhere: a stopped trace writes its duration to the log only
 * while collection is enabled, which it is not unless setPerformanceCollectionEnabled(true) is
 * called (PerfLog.firebaseIsOk does, and nothing in the program calls that).
 */
public class FirebasePerformance {

    private static final FirebasePerformance INSTANCE = new FirebasePerformance();

    private volatile boolean mCollectionEnabled;

    private FirebasePerformance() {
    }

    public static FirebasePerformance getInstance() {
        return INSTANCE;
    }

    public boolean isPerformanceCollectionEnabled() {
        return mCollectionEnabled;
    }

    public void setPerformanceCollectionEnabled(boolean enabled) {
        mCollectionEnabled = enabled;
    }

    public Trace newTrace(String name) {
        return new Trace(name, this);
    }
}
