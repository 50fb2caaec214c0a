/*
 * Shares a process-wide boolean flag, set with setActive and watched through observable.
 */
package com.lanvino.common.uiframework.helpers

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.Subject

object CallUiActive {
	/**
	 * Subscribers receive the latest value at once, false before any set.
	 */
	private val mObservable: Subject<Boolean> = BehaviorSubject
		.createDefault(false)
		.toSerialized()

	fun setActive(value: Boolean) {
		mObservable.onNext(value)
	}

	val observable: Observable<Boolean>
		get() = mObservable
}
