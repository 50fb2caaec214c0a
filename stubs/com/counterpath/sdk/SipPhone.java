// Stand-in for the maker's SDK (com.counterpath.sdk), not the SDK: the phone every API hangs off.
package com.counterpath.sdk;

import android.os.Handler;
import android.os.Looper;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds the per-phone APIs. Results come back to the registered handlers later, in order, on the
 * main thread (or on one engine thread where there is no main looper), never inside the call that
 * caused them.
 */
public class SipPhone {
    private static final AtomicInteger NEXT_HANDLE = new AtomicInteger(1);
    private static ExecutorService fallback;
    private final Map<Class<?>, Object> apis = new HashMap<>();

    static int nextHandle() { return NEXT_HANDLE.getAndIncrement(); }

    static synchronized void post(Runnable r) {
        Looper main = Looper.getMainLooper();
        if (main != null) {
            new Handler(main).post(r);
        } else {
            if (fallback == null) fallback = Executors.newSingleThreadExecutor();
            fallback.execute(r);
        }
    }

    interface Factory<T> { T make(); }

    @SuppressWarnings("unchecked")
    synchronized <T> T api(Class<T> type, Factory<T> factory) {
        Object api = apis.get(type);
        if (api == null) {
            api = factory.make();
            apis.put(type, api);
        }
        return (T) api;
    }
}
