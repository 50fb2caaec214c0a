/*
 * Handles errors that RxJava could not deliver to any subscriber. It unwraps an
 * UndeliverableException to its cause, logs the error, then chooses an action by type. I/O,
 * socket, interrupt and timeout errors are only logged. Illegal-state and collaboration errors are
 * also passed to CrashInDebug. Null-pointer, illegal-argument and all unlisted errors go to
 * CrashInDebug and then to the current thread's uncaught exception handler.
 */
package com.lanvino.common.rx

import com.lanvino.common.controller.collaboration.rx.exceptions.CollabAccountException
import com.lanvino.common.controller.collaboration.rx.exceptions.CollabConferenceException
import com.lanvino.common.controller.collaboration.rx.exceptions.CollabConferenceFailure
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.functions.Consumer
import java.io.IOException
import java.net.SocketException
import java.util.concurrent.TimeoutException

object UndeliverableErrorConsumer : Consumer<Throwable> {
    private val LOG_TAG: String = "RxJavaDefaultExceptionHandler"

    override fun accept(throwable: Throwable) {
        var error: Throwable? = throwable

        if (error is UndeliverableException) {
            // Only one level of wrapping is removed. If the wrapper has no cause, error becomes
            // null and falls through to the else branch.
            error = error.cause
        }

        Log.w(LOG_TAG, "Undeliverable error received from Rx, not sure what to do", error)

        when (error) {
            is IOException, is SocketException -> {
                return
            }
            is InterruptedException -> {
                return
            }
            is TimeoutException -> {
                return
            }
            is NullPointerException, is IllegalArgumentException -> {
                CrashInDebug.with(LOG_TAG, error)

                // Hand the error to the current thread's uncaught exception handler
                val thread: Thread = Thread.currentThread()
                // Unlike the logged-only branches, these errors reach the thread's uncaught
                // exception handler after CrashInDebug.
                thread.uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), error)
                return
            }
            is IllegalStateException -> {
                CrashInDebug.with(LOG_TAG, error)
                return
            }
            is CollabConferenceFailure,
            is CollabConferenceException,
            is CollabAccountException -> {
                CrashInDebug.with(LOG_TAG, error)
                return
            }
            else -> {
                // Any type not matched above lands here, including a null cause left by
                // unwrapping.
                CrashInDebug.with(LOG_TAG, error)

                // Hand the error to the current thread's uncaught exception handler
                val thread: Thread = Thread.currentThread()
                thread.uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), error)
            }
        }
    }
}
