package com.lanvino.common;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Process;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.crashlytics.ICrashlytics;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.modules.CrashlyticsFactory;
import com.lanvino.common.modules.ModuleClassFinder;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.util.ArrayList;

/**
 * The process's application. It hands itself to BriaGraph (every graph member that touches the
 * application needs it) and to ClientConfig before anything else runs. Written in Java because its
 * callers read isApplicationShuttingDown and getThemeResId both as properties and as calls.
 * <p>
 * Good Dynamics builds may touch no stored data before the container is authorized, so the work
 * that reads settings waits for {@link #afterGDIsAuthorized()} (the splash screen calls it on
 * authorization); other builds do it in onCreate.
 */
public class BriaApplication extends Application {
    private static final String TAG = "BriaApplication";

    private static BriaApplication sInstance;

    private volatile boolean mShuttingDown = false;
    private boolean mAuthorizedWorkDone = false;
    private ICrashlytics mCrashlytics;

    public static BriaApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        BriaGraph.INSTANCE.initialize(this);
        ClientConfig.init(this);
        BriaGraph.INSTANCE.getLivingActivitiesTracker().track();
        if (!Utils.Build.isGoodDynamicsBuild(this)) {
            afterGDIsAuthorized();
        }
    }

    /**
     * Runs once: the first call builds the crash reporter (it reads settings) and hands it to
     * CrashInDebug. Later calls do nothing.
     */
    public synchronized void afterGDIsAuthorized() {
        if (mAuthorizedWorkDone) {
            return;
        }
        mAuthorizedWorkDone = true;
        Log.d(TAG, "afterGDIsAuthorized: building the crash reporter");
        CrashInDebug.INSTANCE.init(getCrashlytics());
    }

    /**
     * Built on first read through CrashlyticsFactory, which picks the real reporter only when the
     * feature is on and the build is not in debug mode.
     */
    public synchronized ICrashlytics getCrashlytics() {
        if (mCrashlytics == null) {
            mCrashlytics = CrashlyticsFactory.INSTANCE.invoke();
        }
        return mCrashlytics;
    }

    /** The theme the manifest gives the application. */
    public int getThemeResId() {
        return getApplicationInfo().theme;
    }

    public boolean isApplicationShuttingDown() {
        return mShuttingDown;
    }

    /**
     * Exits the application: finishes every living activity, stops the main service, tears the
     * graph down (BriaGraph.shutdown) and ends the process. A second call while exiting does
     * nothing.
     */
    public void die() {
        synchronized (this) {
            if (mShuttingDown) {
                Log.d(TAG, "die: already shutting down");
                return;
            }
            mShuttingDown = true;
        }
        Log.d(TAG, "die: shutting down");
        for (Activity activity : new ArrayList<>(BriaGraph.INSTANCE.getLivingActivitiesTracker().getLivingActivities())) {
            activity.finish();
        }
        try {
            stopService(new Intent(this, ModuleClassFinder.getInstance().getServiceClass()));
        } catch (RuntimeException e) {
            CrashInDebug.with(TAG, e);
        }
        BriaGraph.INSTANCE.shutdown();
        Process.killProcess(Process.myPid());
    }

    @Override
    public void onTerminate() {
        Log.d(TAG, "onTerminate");
        mShuttingDown = true;
        BriaGraph.INSTANCE.shutdown();
        super.onTerminate();
    }
}
