package com.lanvino.common.startup

import com.lanvino.common.modules.BriaGraph
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

/**
 * Builds, off the main thread, what the main screen needs before it opens (the look first, then
 * the account and contact stores), so the first frame does not wait for them. Counts the steps
 * done (0, 1, 2) for the splash screen; the work runs once and late subscribers get the count
 * reached.
 */
object MainActivityDependencies {

    private val steps: Observable<Int> by lazy {
        Observable.create<Int> { emitter ->
            emitter.onNext(0)
            BriaGraph.settings
            BriaGraph.branding
            BriaGraph.coloring
            emitter.onNext(1)
            BriaGraph.accounts
            BriaGraph.buddies
            BriaGraph.contactsApi
            emitter.onNext(2)
            emitter.onComplete()
        }.subscribeOn(Schedulers.io()).replay(1).autoConnect()
    }

    @JvmStatic
    fun getStepsObservable(): Observable<Int> = steps
}
