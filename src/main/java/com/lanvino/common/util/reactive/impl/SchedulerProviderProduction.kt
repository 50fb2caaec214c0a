/*
 * Maps each scheduler request to the standard RxJava and RxAndroid schedulers.
 */
package com.lanvino.common.util.reactive.impl

import com.lanvino.common.util.reactive.api.SchedulerProvider

import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.schedulers.TestScheduler

class SchedulerProviderProduction : SchedulerProvider {
    override fun io(): Scheduler = Schedulers.io()
    override fun computation(): Scheduler = Schedulers.computation()
    /**
     * The !! throws if mainThread() returns null.
     */
    override fun main(): Scheduler = AndroidSchedulers.mainThread()!!
    /**
     * Creates a new TestScheduler on every call, so separate calls never share virtual time.
     */
    override fun test() = TestScheduler()
}
