/*
 * Provides three RxJava schedulers, each backed by its own HandlerThread, so work scheduled on one
 * runs serially on that thread's looper. The threads start when the class loads. Each scheduler is
 * created lazily on first request and cached, and destroy quits all three loopers.
 */
package com.lanvino.common.util.reactive;

import android.os.HandlerThread;

import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;

public class CustomSchedulers {

    private static final HandlerThread messagingIoThread = new HandlerThread("Messaging_IO_HandlerThread");
    private static final HandlerThread componentLifecycleThread = new HandlerThread("ComponentLifecycle_HandlerThread");
    private static final HandlerThread genericThreadWithLooper = new HandlerThread("generic_thread_with_looper");

    private static Scheduler messagingIoScheduler;
    private static Scheduler componentLifecycleScheduler;
    private static Scheduler genericThreadWithLooperScheduler;

    static {
        // Started here so getLooper in the accessors returns a running looper instead of null.
        messagingIoThread.start();
        componentLifecycleThread.start();
        genericThreadWithLooper.start();
    }

    //single threaded scheduler on its own looper thread
    public static Scheduler messagingIO() {
        // Double-checked creation under the class lock so concurrent callers share one scheduler.
        if(messagingIoScheduler == null) {
            synchronized (CustomSchedulers.class){
                if(messagingIoScheduler == null) {
                    messagingIoScheduler = AndroidSchedulers.from(messagingIoThread.getLooper());
                }
            }
        }

        return messagingIoScheduler;
    }

    public static Scheduler lifecycles() {
        if(componentLifecycleScheduler == null) {
            synchronized (CustomSchedulers.class){
                if(componentLifecycleScheduler == null) {
                    componentLifecycleScheduler = AndroidSchedulers.from(componentLifecycleThread.getLooper());
                }
            }
        }

        return componentLifecycleScheduler;
    }

	public static Scheduler genericThreadWithLooper() {
		if(genericThreadWithLooperScheduler == null) {
			synchronized (CustomSchedulers.class){
				if(genericThreadWithLooperScheduler == null) {
					genericThreadWithLooperScheduler = AndroidSchedulers.from(genericThreadWithLooper.getLooper());
				}
			}
		}

		return genericThreadWithLooperScheduler;
	}

    /**
     * quit drops queued messages without running them, and the threads are started only in the
     * static block, so nothing restarts them.
     */
    public static void destroy() {
        messagingIoThread.quit();
        componentLifecycleThread.quit();
        genericThreadWithLooper.quit();
    }
}
