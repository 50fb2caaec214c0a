package com.lanvino.common.util

/**
 * The app's logging front: every call goes to android.util.Log under the caller's tag. fail()
 * marks a state that should not happen (logged at error level with the word FAIL); inDebug() is
 * detail for developers, logged at verbose level.
 */
object Log {
    @JvmStatic fun d(tag: String?, msg: String?) { android.util.Log.d(tag, msg.orEmpty()) }
    @JvmStatic fun d(tag: String?, msg: String?, t: Throwable?) { android.util.Log.d(tag, msg, t) }
    @JvmStatic fun i(tag: String?, msg: String?) { android.util.Log.i(tag, msg.orEmpty()) }
    @JvmStatic fun i(tag: String?, msg: String?, t: Throwable?) { android.util.Log.i(tag, msg, t) }
    @JvmStatic fun w(tag: String?, msg: String?) { android.util.Log.w(tag, msg.orEmpty()) }
    @JvmStatic fun w(tag: String?, msg: String?, t: Throwable?) { android.util.Log.w(tag, msg, t) }
    @JvmStatic fun w(tag: String?, t: Throwable?) { android.util.Log.w(tag, t) }
    @JvmStatic fun e(tag: String?, msg: String?) { android.util.Log.e(tag, msg.orEmpty()) }
    @JvmStatic fun e(tag: String?, msg: String?, t: Throwable?) { android.util.Log.e(tag, msg, t) }
    @JvmStatic fun e(tag: String?, t: Throwable?) { android.util.Log.e(tag, t?.message, t) }

    @JvmStatic fun fail(tag: String?, msg: String?) { android.util.Log.e(tag, "FAIL: " + msg.orEmpty()) }
    @JvmStatic fun fail(tag: String?, msg: String?, t: Throwable?) { android.util.Log.e(tag, "FAIL: " + msg.orEmpty(), t) }

    @JvmStatic fun inDebug(tag: String?, msg: String?) { android.util.Log.v(tag, msg.orEmpty()) }

    /** Logs the stack of the caller at debug level. */
    @JvmStatic fun trace(tag: String?) { android.util.Log.d(tag, getCallerStackStr(Int.MAX_VALUE)) }

    /** The caller's stack, at most [depth] frames, one per line, without the frames of Log itself. */
    @JvmStatic
    fun getCallerStackStr(depth: Int): String =
        Throwable().stackTrace.asSequence()
            .dropWhile { it.className == Log::class.java.name }
            .take(depth)
            .joinToString("\n") { "    at $it" }
}
