/*
 * Abstracts where reactive work runs, so callers can substitute schedulers.
 */
package com.lanvino.common.util.reactive.api

import io.reactivex.Scheduler
import io.reactivex.schedulers.TestScheduler

interface SchedulerProvider {
    fun io(): Scheduler
    fun computation(): Scheduler
    fun main(): Scheduler
    fun test(): TestScheduler
}
