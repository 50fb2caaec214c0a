package com.lanvino.common.sdkwrapper

import android.content.Context

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * Hands the one [SipStackManager] to whoever needs it. The service starts the stack with
 * [start]; until then subscribers wait, and afterwards they get it at once.
 */
object SipStackManagerInstanceObservable {

    private var subject = BehaviorSubject.create<SipStackManager>()

    /** Emits the stack when it exists (at once if it already does); a new stack after [stop] too. */
    @JvmStatic
    @Synchronized
    fun getObservable(): Observable<SipStackManager> = subject.hide()

    /** Makes the stack unless there is one, and returns it. */
    @JvmStatic
    @Synchronized
    fun start(context: Context): SipStackManager {
        subject.value?.let { return it }
        val stack = SipStackManager(context)
        subject.onNext(stack)
        return stack
    }

    /**
     * Destroys the stack. Subscribers so far are completed; later ones wait for the next [start].
     */
    @JvmStatic
    @Synchronized
    fun stop() {
        val old = subject
        subject = BehaviorSubject.create()
        old.value?.destroy()
        old.onComplete()
    }
}
