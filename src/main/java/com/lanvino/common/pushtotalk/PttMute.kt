/*
 * Keeps a push-to-talk mute as an epoch-millisecond deadline stored in settings, and it only
 * counts while a separate allow setting is on. muteFor writes that deadline and schedules a signal
 * for just after it passes. isMutedObservable combines the deadline setting, that signal and the
 * allow setting, and it re-runs isMuted on each emission. This means observers also learn when a
 * mute runs out, even though no setting changes at that moment.
 */
package com.lanvino.common.pushtotalk

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.rx.GenericSignal
import com.lanvino.common.util.Log
import com.lanvino.common.util.ThreadExecutors
import com.lanvino.common.util.rx.BoolSettingRxObservable
import com.lanvino.common.util.rx.SettingRxObservable
import io.reactivex.Observable
import io.reactivex.rxkotlin.Observables
import io.reactivex.subjects.BehaviorSubject
import org.threeten.bp.Clock
import org.threeten.bp.Duration

private const val TAG = "PttMute"

class PttMute(internal val settings: Settings) {

    private val pttMuteAllowedRxObservable = BoolSettingRxObservable(settings, ESetting.PttMuteAllowed)
    private val pttMuteUntil: SettingRxObservable<Long> by lazy { PttMuteUntilObservable(this@PttMute) }

    // Signals observers once a timed mute has run out.
    private val manualNotify: BehaviorSubject<GenericSignal> = BehaviorSubject.createDefault(GenericSignal)

    fun isAllowed() = settings.getBool(ESetting.PttMuteAllowed)

    fun muteFor(duration: Duration) {
        Log.d(TAG, "Muting for $duration.")

        val futureWhenUnmuted = Clock.systemDefaultZone().instant().plus(duration).toEpochMilli()

        settings.set(ESetting.PttMuteUntil, futureWhenUnmuted)

        // The extra second makes sure the clock is past the stored deadline when isMuted
        // re-checks. For example, a 10 s mute signals at 11 s.
        ThreadExecutors.scheduleWorkWithDelay(duration + Duration.ofSeconds(1)) { manualNotify.onNext(GenericSignal) }
    }

    fun muteUntilTurnedBackOn() {
        // There is no separate indefinite state: a deadline this far ahead acts as one, and only
        // unmute clears it.
        val duration = Duration.ofDays(1000)
        muteFor(duration)
    }

    fun unmute() {
        // Zero is always in the past, so isMuted turns false, and the setting change re-emits
        // through isMutedObservable.
        settings.set(ESetting.PttMuteUntil, 0)
    }

    fun isMuted() = if (isAllowed()) {
        val millisWhenUnmuted = settings.getLong(ESetting.PttMuteUntil)

        // The comparison is strict, so at exactly the deadline millisecond the mute is already
        // off.
        Clock.systemDefaultZone().millis() < millisWhenUnmuted
    } else false

    /**
     * Emits only after all three sources have emitted once. The values they carry are ignored, and
     * each emission re-reads the current settings.
     */
    fun isMutedObservable(): Observable<Boolean> = Observables.combineLatest(
            pttMuteUntil.observable,
            manualNotify,
            pttMuteAllowedRxObservable.observable) { _, _, _ -> isMuted() }
}
