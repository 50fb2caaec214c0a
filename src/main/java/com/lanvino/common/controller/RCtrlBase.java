/*
 * Provides a base controller that holds its Android context and SIP stack manager through weak
 * references, records start and ready lifecycle flags, and forwards observer attach, detach and
 * notification to a synchronous observable delegate. Subclasses schedule work through the shared
 * thread executors and reach app-wide singletons for push dispatch, coordinated events and
 * background state. getStackManager yields a manager only after onStackManagerInitialized and
 * before onDestroyCtrl clears it.
 */
package com.lanvino.common.controller;

import android.content.Context;
import android.os.Bundle;

import com.lanvino.common.controller.coordinatedevents.CoordinatedEventType;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.modules.PushMessageDispatcher;
import com.lanvino.common.modules.android.BackgroundOrForegroundState;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.ThreadExecutors;

import io.reactivex.disposables.Disposable;

import java.lang.ref.WeakReference;

/**
 * Abstract base for any Android-specific controller.
 */
public abstract class RCtrlBase<T extends IRealCtrlObserver, K>
        implements IRealCtrlBase<T, K>, IObservable<T> {

    /**
     * Held weakly so the controller does not keep the context alive; getContext throws once it is
     * gone.
     */
    private WeakReference<Context> mContextRef;
    /**
     * Set by onStartCtrl and onReadyCtrl respectively; onDestroyCtrl does not reset either flag.
     */
    private boolean mIsControllerStarted;
    private boolean mIsControllerReady;

    private WeakReference<SipStackManager> mStackManagerRef;

    /**
     * Holds the attached observers; getObservable returns this controller, which forwards each
     * observer call here.
     */
    protected SyncObservableDelegate<T> mObservableDelegate = new SyncObservableDelegate<>();

    public RCtrlBase(Context context) {
        setContext(context);
    }

    @Override
    public final void setContext(Context fContext) {
        mContextRef = new WeakReference<>(fContext);
    }

    @Override
    public void attachWeakObserver(T observer) {
        mObservableDelegate.attachWeakObserver(observer);
    }

    @Override
    public void detachObserver(T observer) {
        mObservableDelegate.detachObserver(observer);
    }

    protected void notifyObserver(INotificationAction<T> action) {
        mObservableDelegate.notifyObservers(action);
    }

    protected boolean post(Runnable runnable) {
        return ThreadExecutors.scheduleForegroundWork(runnable);
    }

    protected boolean post(Runnable runnable, int delay) {
        return ThreadExecutors.scheduleForegroundWork(runnable, delay);
    }

    protected boolean offloadLightWork(Runnable runnable) {
        return ThreadExecutors.scheduleLightWork(runnable);
    }

    @Override
    public void onStartCtrl() {
        mIsControllerStarted = true;
    }

    @Override
    public void onReadyCtrl() {
        mIsControllerReady = true;
    }

    @Override
    public void onStackManagerInitialized(SipStackManager stackManager) {
        // Reads the field once so the null check and get act on the same reference.
        WeakReference<SipStackManager> stackManagerRef = mStackManagerRef;
        // Only stores a manager when none is held or the old one is cleared, so a second call with
        // a different manager is ignored while the first is still reachable.
        if (stackManagerRef == null || stackManagerRef.get() == null) {
            mStackManagerRef = new WeakReference<>(stackManager);
        }
    }

    @Override
    public void onDestroyCtrl() {
        WeakReference<SipStackManager> stackManagerRef = mStackManagerRef;
        if (stackManagerRef != null) {
            // Clears the referent but keeps the reference, so later getStackManager calls return
            // null without logging, and a new onStackManagerInitialized call is accepted.
            stackManagerRef.clear();
        }
    }

    public boolean isControllerStarted() {
        return mIsControllerStarted;
    }

    public boolean isControllerReady() {
        return mIsControllerReady;
    }

    @Override
    public IObservable<T> getObservable() {
        return this;
    }

    @Override
    public void onDetach() {

    }

    /**
     * Logs an error only when no manager was ever set; callers must handle null in that case and
     * after destruction.
     */
    protected final SipStackManager getStackManager() {
        WeakReference<SipStackManager> stackManagerRef = mStackManagerRef;
        if (stackManagerRef != null) {
            return stackManagerRef.get();
        }
        String message = "getStackManager: method invocation after the app is destroyed, check your callbacks on " + Thread.currentThread().getName();
        Log.e(getClass().getSimpleName(), message);

        return null;
    }

    /**
     * Synchronized on the controller; null or already disposed subscriptions are skipped.
     */
    protected final synchronized void dispose(Disposable disposable) {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    protected final Context getContext() {
        // Fails when no context was set or the referenced context has been collected.
        if (mContextRef == null || mContextRef.get() == null) {
            throw new IllegalStateException("Context not found! Are you using context from a delayed callback after shut down?");
        }
        return mContextRef.get();
    }

    protected final PushMessageDispatcher getPushMessageDispatcher() {
        return PushMessageDispatcher.INSTANCE;
    }

    protected final void sendCoordinatedEvent(CoordinatedEventType type, Bundle params) {
        BriaGraph.INSTANCE.getCoordinatedEventAggregatorPublishSide().sendCoordinatedEvent(type, params);

    }

    protected final boolean isAppInBackground() {
        // Any state other than Background counts as foreground.
        return BriaGraph.INSTANCE.getBackgroundOrForegroundObservable().getCurrentState() == BackgroundOrForegroundState.Background;
    }

}
