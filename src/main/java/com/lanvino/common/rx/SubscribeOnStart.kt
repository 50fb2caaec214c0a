package com.lanvino.common.rx

import com.lanvino.common.util.Log
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo

private const val TAG = "subscribeOnStart"

/**
 * Subscribes a screen (or view holder) to a stream from its onStart: items are delivered on the
 * main thread, and the subscription goes into [startStopDisposables], which the screen clears in
 * onStop. An error ends the subscription and is logged, it never reaches the UI.
 */
fun <T> Flowable<T>.subscribeOnStart(startStopDisposables: CompositeDisposable, onNext: (T) -> Unit) {
    observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onNext(it) }, { Log.e(TAG, "Stream failed", it) })
            .addTo(startStopDisposables)
}

/** The same for an Observable. */
fun <T> Observable<T>.subscribeOnStart(startStopDisposables: CompositeDisposable, onNext: (T) -> Unit) {
    observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onNext(it) }, { Log.e(TAG, "Stream failed", it) })
            .addTo(startStopDisposables)
}

/** Call form of [Flowable.subscribeOnStart], for a stream that is not the receiver. */
@JvmName("subscribeOnStartTo")
fun <T> subscribeOnStart(source: Flowable<T>, startStopDisposables: CompositeDisposable, onNext: (T) -> Unit) =
        source.subscribeOnStart(startStopDisposables, onNext)
