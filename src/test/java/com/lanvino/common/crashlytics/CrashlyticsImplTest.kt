package com.lanvino.common.crashlytics

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CrashlyticsImplTest {

    @Test
    fun contextGoesWithTheNextReportAndOnlyTheLastReportsAreKept() {
        val crashlytics = CrashlyticsImpl(RuntimeEnvironment.getApplication())
        crashlytics.logContextInfo("Buddy", "key is null")
        crashlytics.logNonFatalException(IllegalStateException("no key"))
        crashlytics.logNonFatalIssue("Net", "slow")

        val reports = crashlytics.lastReports
        assertTrue(reports[0].startsWith("exception java.lang.IllegalStateException: no key"))
        assertTrue(reports[0].endsWith("(context: [Buddy] key is null)"))
        assertEquals("issue [Net] slow", reports[1])

        repeat(CrashlyticsImpl.MAX_REPORTS) { crashlytics.logNonFatalIssue("T", "n$it") }
        assertEquals(CrashlyticsImpl.MAX_REPORTS, crashlytics.lastReports.size)
        assertEquals("issue [T] n0", crashlytics.lastReports.first())
    }
}
