/*
 * Process-wide broadcast: values passed to notifyNewValue reach every subscriber, and new
 * subscribers first get the latest one.
 */
package com.lanvino.common.controller

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.Subject

import kotlin.jvm.JvmStatic

object ControllerObservable {
    /**
     * toSerialized makes concurrent onNext calls from several threads arrive one at a time.
     */
    private val mBehaviorSubject: Subject<Any> = BehaviorSubject.create<Any>().toSerialized()

    @JvmStatic
    fun getObservable(): Observable<Any> {
        return mBehaviorSubject
    }

    @JvmStatic
    fun notifyNewValue(any: Any) {
        mBehaviorSubject.onNext(any)
    }
}
