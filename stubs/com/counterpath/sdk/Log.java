// Stand-in for the maker's SDK (com.counterpath.sdk), not the SDK: the engine's log, written to the Android log.
package com.counterpath.sdk;

public final class Log {
    private Log() {}

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }
}
