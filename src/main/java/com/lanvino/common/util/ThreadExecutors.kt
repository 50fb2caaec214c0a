package com.lanvino.common.util

import android.os.Handler
import android.os.Looper
import org.threeten.bp.Duration
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Where the app runs its work:
 * - foreground work on the main (UI) thread, through its Looper;
 * - light work (short queries, file listings) on a small pool of background threads;
 * - general work, now or after a delay, on a scheduled pool of background threads;
 * - work that needs a Looper of its own (listeners that call back on the creating thread) on a
 *   new thread prepared with one.
 * The schedule* calls that answer a Boolean say whether the work was accepted.
 */
object ThreadExecutors {
    private const val TAG = "ThreadExecutors"

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    private val lightWorkExecutor by lazy {
        Executors.newFixedThreadPool(LIGHT_WORK_THREADS, namedThreads("light-work"))
    }

    private val workExecutor: ScheduledExecutorService by lazy {
        Executors.newScheduledThreadPool(WORK_THREADS, namedThreads("work"))
    }

    private const val LIGHT_WORK_THREADS = 2
    private const val WORK_THREADS = 2

    @JvmStatic
    fun scheduleForegroundWork(work: Runnable): Boolean = mainHandler.post(work)

    /** Runs [work] on the main thread after [delayMs] milliseconds. */
    @JvmStatic
    fun scheduleForegroundWork(work: Runnable, delayMs: Int): Boolean =
            mainHandler.postDelayed(work, delayMs.toLong())

    @JvmStatic
    fun scheduleLightWork(work: Runnable): Boolean = tryRun { lightWorkExecutor.execute(logged(work)) }

    @JvmStatic
    fun scheduleWork(work: Runnable): Boolean = tryRun { workExecutor.execute(logged(work)) }

    @JvmStatic
    fun scheduleWorkWithDelay(delay: Duration, work: Runnable): Boolean =
            tryRun { workExecutor.schedule(logged(work), delay.toMillis(), TimeUnit.MILLISECONDS) }

    /**
     * Starts a new thread with a prepared Looper and runs [work] on it. The work sets up what
     * needs the Looper and then calls Looper.loop() itself; the thread lives until that Looper
     * quits.
     */
    @JvmStatic
    fun scheduleOnThreadWithLooper(work: Runnable): Thread {
        val thread = Thread({
            Looper.prepare()
            logged(work).run()
        }, "looper-" + looperThreads.incrementAndGet())
        thread.start()
        return thread
    }

    private val looperThreads = AtomicInteger()

    private fun tryRun(submit: () -> Unit): Boolean =
            try {
                submit()
                true
            } catch (e: RejectedExecutionException) {
                Log.w(TAG, "Work rejected", e)
                false
            }

    /**
     * A failing task is logged on its way out: a delayed task's exception would otherwise stay
     * unseen inside its Future.
     */
    private fun logged(work: Runnable) = Runnable {
        try {
            work.run()
        } catch (e: RuntimeException) {
            Log.e(TAG, "Background work failed", e)
            throw e
        }
    }

    private fun namedThreads(prefix: String): ThreadFactory {
        val count = AtomicInteger()
        return ThreadFactory { r -> Thread(r, prefix + "-" + count.incrementAndGet()) }
    }
}
