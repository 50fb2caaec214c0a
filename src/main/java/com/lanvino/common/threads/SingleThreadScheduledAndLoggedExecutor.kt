package com.lanvino.common.threads

import com.lanvino.common.util.Log
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

/**
 * A scheduled executor with one worker thread, so tasks run one at a time in submission order.
 * A task that fails is logged with its exception (the plain executor would drop it silently when
 * the task came through submit or schedule), and the worker goes on with the next task.
 */
class SingleThreadScheduledAndLoggedExecutor private constructor(threadFactory: ThreadFactory) :
        ScheduledThreadPoolExecutor(1, threadFactory) {

    override fun afterExecute(r: Runnable?, t: Throwable?) {
        super.afterExecute(r, t)
        var failure = t
        if (failure == null && r is Future<*> && r.isDone && !r.isCancelled) {
            try {
                r.get()
            } catch (e: CancellationException) {
                // cancelled between isCancelled and get: nothing to report
            } catch (e: ExecutionException) {
                failure = e.cause
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
            }
        }
        if (failure != null) {
            Log.e(TAG, "Task failed on ${Thread.currentThread().name}", failure)
        }
    }

    companion object {
        private const val TAG = "SingleThreadExecutor"
        private val counter = AtomicInteger()

        @JvmStatic
        fun create(): SingleThreadScheduledAndLoggedExecutor {
            val name = "single-thread-logged-" + counter.incrementAndGet()
            return SingleThreadScheduledAndLoggedExecutor(ThreadFactory { r -> Thread(r, name) })
        }
    }
}
