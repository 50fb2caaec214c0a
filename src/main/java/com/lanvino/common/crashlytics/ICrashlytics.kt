package com.lanvino.common.crashlytics

/**
 * Crash reporting of problems the app survives. Chosen by modules.CrashlyticsFactory.
 */
interface ICrashlytics {
    /** A problem without an exception. */
    fun logNonFatalIssue(tag: String, message: String)

    fun logNonFatalException(throwable: Throwable)

    /** A line of context, attached to the reports that follow it. */
    fun logContextInfo(tag: String, message: String)
}
