/*
 * Wraps RxJava's combineLatest for four, five and six sources, each in an Observable and a
 * Flowable form. Each combined emission is packed into a Tuple4, Tuple5 or Tuple6, so callers need
 * no combiner lambda. The elements keep the order of the arguments. Nothing is emitted until every
 * source has emitted at least once. After that, each new item from any source yields a tuple
 * holding the latest value of every source. An error from any source ends the combined stream. The
 * result completes only once every source has completed, or earlier if one completes without ever
 * emitting.
 */
package com.lanvino.common.rx

import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.rxkotlin.Flowables
import io.reactivex.rxkotlin.Observables

/* Version with 4 params */
fun <T1, T2, T3, T4> combineLatest(sourceObservable1: Observable<T1>,
                                   sourceObservable2: Observable<T2>,
                                   sourceObservable3: Observable<T3>,
                                   sourceObservable4: Observable<T4>): Observable<Tuple4<T1, T2, T3, T4>> =
        Observables.combineLatest(sourceObservable1, sourceObservable2, sourceObservable3, sourceObservable4
        ) { t1, t2, t3, t4 -> Tuple4(t1, t2, t3, t4) }

/**
 * Same as the four-source Observable overload, but built on Flowables.combineLatest. The Flowable
 * result therefore follows Flowable backpressure rules while still tupling the latest values in
 * argument order.
 */
fun <T1, T2, T3, T4> combineLatest(sourceObservable1: Flowable<T1>,
                                   sourceObservable2: Flowable<T2>,
                                   sourceObservable3: Flowable<T3>,
                                   sourceObservable4: Flowable<T4>): Flowable<Tuple4<T1, T2, T3, T4>> =
        Flowables.combineLatest(sourceObservable1, sourceObservable2, sourceObservable3, sourceObservable4
        ) { t1, t2, t3, t4 -> Tuple4(t1, t2, t3, t4) }


/* Version with 5 params */
fun <T1, T2, T3, T4, T5> combineLatest(sourceObservable1: Observable<T1>,
                                       sourceObservable2: Observable<T2>,
                                       sourceObservable3: Observable<T3>,
                                       sourceObservable4: Observable<T4>,
                                       sourceObservable5: Observable<T5>): Observable<Tuple5<T1, T2, T3, T4, T5>> =
        Observables.combineLatest(sourceObservable1, sourceObservable2, sourceObservable3, sourceObservable4, sourceObservable5
        ) { t1, t2, t3, t4, t5 -> Tuple5(t1, t2, t3, t4, t5) }

/**
 * Five-source Flowable form. It waits for all five to emit once, then tuples the latest value of
 * each whenever any source emits.
 */
fun <T1, T2, T3, T4, T5> combineLatest(sourceObservable1: Flowable<T1>,
                                       sourceObservable2: Flowable<T2>,
                                       sourceObservable3: Flowable<T3>,
                                       sourceObservable4: Flowable<T4>,
                                       sourceObservable5: Flowable<T5>): Flowable<Tuple5<T1, T2, T3, T4, T5>> =
        Flowables.combineLatest(sourceObservable1, sourceObservable2, sourceObservable3, sourceObservable4, sourceObservable5
        ) { t1, t2, t3, t4, t5 -> Tuple5(t1, t2, t3, t4, t5) }


/* Version with 6 params */
fun <T1, T2, T3, T4, T5, T6> combineLatest(sourceObservable1: Observable<T1>,
                                           sourceObservable2: Observable<T2>,
                                           sourceObservable3: Observable<T3>,
                                           sourceObservable4: Observable<T4>,
                                           sourceObservable5: Observable<T5>,
                                           sourceObservable6: Observable<T6>): Observable<Tuple6<T1, T2, T3, T4, T5, T6>> =
        Observables.combineLatest(sourceObservable1, sourceObservable2, sourceObservable3, sourceObservable4, sourceObservable5, sourceObservable6
        ) { t1, t2, t3, t4, t5, t6 -> Tuple6(t1, t2, t3, t4, t5, t6) }

/**
 * Six-source Flowable form. It has the same first-emission and latest-value rules as the smaller
 * overloads, with the result in a Tuple6.
 */
fun <T1, T2, T3, T4, T5, T6> combineLatest(sourceObservable1: Flowable<T1>,
                                           sourceObservable2: Flowable<T2>,
                                           sourceObservable3: Flowable<T3>,
                                           sourceObservable4: Flowable<T4>,
                                           sourceObservable5: Flowable<T5>,
                                           sourceObservable6: Flowable<T6>): Flowable<Tuple6<T1, T2, T3, T4, T5, T6>> =
        Flowables.combineLatest(sourceObservable1, sourceObservable2, sourceObservable3, sourceObservable4, sourceObservable5, sourceObservable6
        ) { t1, t2, t3, t4, t5, t6 -> Tuple6(t1, t2, t3, t4, t5, t6) }
