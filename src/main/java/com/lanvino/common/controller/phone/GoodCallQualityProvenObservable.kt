package com.lanvino.common.controller.phone

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * Tells when a call has proven that calls work well here: a call that was answered, lasted at
 * least [MIN_CALL_DURATION_MS] and ended with a Good quality rating. The app uses it to decide when
 * to ask for a review.
 */
object GoodCallQualityProvenObservable {

    /** Calls shorter than this prove nothing, whatever their rating. */
    const val MIN_CALL_DURATION_MS = 30_000L

    private val subject = PublishSubject.create<Boolean>().toSerialized()

    /** Emits true once for each call that proved good quality. */
    @JvmStatic
    fun getObservable(): Observable<Boolean> = subject.hide()

    /**
     * Reports an ended call: answered at [answerTimestamp] (0 if never answered), ended at
     * [endTimestamp], rated [quality]. Returns true if it proved good quality.
     */
    @JvmStatic
    fun onCallEnded(answerTimestamp: Long, endTimestamp: Long, quality: CallQuality): Boolean {
        val proven = answerTimestamp > 0 && quality == CallQuality.Good &&
                endTimestamp - answerTimestamp >= MIN_CALL_DURATION_MS
        if (proven) subject.onNext(true)
        return proven
    }
}
