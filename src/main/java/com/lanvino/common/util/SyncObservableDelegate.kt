package com.lanvino.common.util

import java.lang.ref.WeakReference

/**
 * An IObservable that keeps its observers by weak reference, in attachment order, each once.
 * Safe across threads: notifyObservers works on a snapshot, so an observer may attach or detach
 * others (or itself) while being told.
 */
class SyncObservableDelegate<T> : IObservable<T> {
    private val observers = ArrayList<WeakReference<T>>()

    override fun attachWeakObserver(observer: T) {
        synchronized(observers) {
            observers.removeAll { it.get() == null }
            if (observers.none { it.get() === observer }) observers.add(WeakReference(observer))
        }
    }

    override fun detachObserver(observer: T) {
        synchronized(observers) { observers.removeAll { it.get() == null || it.get() === observer } }
    }

    fun notifyObservers(action: INotificationAction<T>) {
        val live = synchronized(observers) { observers.mapNotNull { it.get() } }
        live.forEach { action.execute(it) }
    }
}
