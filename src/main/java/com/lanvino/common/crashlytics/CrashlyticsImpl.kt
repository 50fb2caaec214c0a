// Stand-in for the crash-reporting service (Firebase Crashlytics), which is not part of this build:
// reports go to the log and are kept in memory, nothing is sent.
package com.lanvino.common.crashlytics

import android.app.Application
import com.lanvino.common.util.Log
import java.util.ArrayDeque

/**
 * Crash reporting without an outside service: each report is written to the log and the last
 * [MAX_REPORTS] reports are kept in memory, each with the context lines logged since the report
 * before it.
 */
class CrashlyticsImpl(private val application: Application) : ICrashlytics {

    private val reports = ArrayDeque<String>()
    private val context = ArrayList<String>()

    /** The kept reports, oldest first. */
    val lastReports: List<String>
        @Synchronized get() = ArrayList(reports)

    @Synchronized
    override fun logNonFatalIssue(tag: String, message: String) {
        keep("issue [$tag] $message")
    }

    @Synchronized
    override fun logNonFatalException(throwable: Throwable) {
        val where = throwable.stackTrace.firstOrNull()?.let { " at $it" }.orEmpty()
        keep("exception ${throwable.javaClass.name}: ${throwable.message}$where")
    }

    @Synchronized
    override fun logContextInfo(tag: String, message: String) {
        if (context.size == MAX_CONTEXT) context.removeAt(0)
        context.add("[$tag] $message")
    }

    private fun keep(report: String) {
        val full = if (context.isEmpty()) report else report + context.joinToString("; ", " (context: ", ")")
        context.clear()
        Log.w(TAG, "${application.packageName}: $full")
        if (reports.size == MAX_REPORTS) reports.removeFirst()
        reports.addLast(full)
    }

    companion object {
        private const val TAG = "Crashlytics"
        const val MAX_REPORTS = 20
        private const val MAX_CONTEXT = 10
    }
}
