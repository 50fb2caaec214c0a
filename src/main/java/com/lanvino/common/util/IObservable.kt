package com.lanvino.common.util

/** Something that tells its observers of changes; it holds them weakly, so a forgotten observer is not kept alive. */
interface IObservable<T> {
    fun attachWeakObserver(observer: T)

    fun detachObserver(observer: T)
}
