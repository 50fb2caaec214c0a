package com.lanvino.common.crashlytics

import com.lanvino.common.util.Log

/**
 * Reporting switched off (debug builds, the feature off, or before start-up chose a reporter):
 * reports are kept nowhere, which is noted in the log at debug level. Callers such as CrashInDebug
 * write the problem itself to the log already.
 */
class CrashlyticsStub : ICrashlytics {
    override fun logNonFatalIssue(tag: String, message: String) {
        Log.d(TAG, "not reported (reporting off): issue [$tag] $message")
    }

    override fun logNonFatalException(throwable: Throwable) {
        Log.d(TAG, "not reported (reporting off): ${throwable.javaClass.name}: ${throwable.message}")
    }

    override fun logContextInfo(tag: String, message: String) {
        Log.d(TAG, "not reported (reporting off): context [$tag] $message")
    }

    companion object {
        private const val TAG = "Crashlytics"
    }
}
