package com.lanvino.common

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * Start-up progress of the controllers and the SIP stack, reported by the service that builds
 * them; the splash screen shows it. The count is the number of distinct steps done so far.
 */
object ControllerAndSipStackInitializer {

    enum class Step {
        ControllersCreated,
        ControllersReady,
        SipStackInitialized
    }

    private val done = LinkedHashSet<Step>()
    private val steps = BehaviorSubject.createDefault(0)

    @JvmStatic
    fun getControllerInitStepsObservable(): Observable<Int> = steps

    /** Reporting a step again changes nothing. */
    @JvmStatic
    fun stepDone(step: Step) {
        synchronized(done) {
            if (!done.add(step)) return
            steps.onNext(done.size)
        }
    }
}
