package com.lanvino.common.analytics

import com.lanvino.common.modules.android.BackgroundOrForegroundState
import io.reactivex.subjects.PublishSubject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.threeten.bp.Clock
import org.threeten.bp.Instant
import org.threeten.bp.ZoneId
import org.threeten.bp.ZoneOffset

@RunWith(RobolectricTestRunner::class)
class BackgroundVsForegroundAnalyticsTest {

    private class StepClock : Clock() {
        var now: Instant = Instant.ofEpochSecond(1000)
        override fun getZone(): ZoneId = ZoneOffset.UTC
        override fun withZone(zone: ZoneId?): Clock = this
        override fun instant(): Instant = now
    }

    @Test
    fun theTimeSpentInTheStateJustLeftIsSent() {
        val states = PublishSubject.create<BackgroundOrForegroundState>()
        val clock = StepClock()
        val analytics = BackgroundVsForegroundAnalytics(states, clock)
        states.onNext(BackgroundOrForegroundState.Foreground)
        clock.now = clock.now.plusSeconds(42)
        states.onNext(BackgroundOrForegroundState.Background)
        clock.now = clock.now.plusSeconds(5)
        analytics.destroy()

        val sent = ShadowLog.getLogsForTag("Analytics").map { it.msg }
        assertEquals(listOf(
                "background_vs_foreground {seconds=42, state=Foreground}",
                "background_vs_foreground {seconds=5, state=Background}"), sent)
    }
}
