package com.lanvino.common.controller.phone

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * The quality of the current call, for the call screen's indicator. The phone controller reports
 * each rating the SDK gives and resets it to Unknown when the last call ends.
 */
object CallQualityObservable {

    private val subject = BehaviorSubject.createDefault(CallQuality.Unknown)

    /** Emits the current quality at once, then each change (repeats are left out). */
    @JvmStatic
    fun getObservable(): Observable<CallQuality> = subject.distinctUntilChanged()

    @JvmStatic
    fun getCurrentValue(): CallQuality = subject.value ?: CallQuality.Unknown

    @JvmStatic
    fun update(quality: CallQuality) = subject.onNext(quality)

    @JvmStatic
    fun reset() = subject.onNext(CallQuality.Unknown)
}
