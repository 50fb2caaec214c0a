/*
 * Broadcasts a bare click event from notifyClicked to current subscribers of observable.
 */
package com.lanvino.common.uiframework.helpers

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

object QuickRensponseActive {
	/**
	 * Without replay, subscribers miss clicks sent before they subscribe.
	 */
	private val mObservable: Subject<Any> = PublishSubject
		.create<Any>()
		.toSerialized()

	fun notifyClicked() {
		mObservable.onNext(Any())
	}

	val observable: Observable<Any>
		get() = mObservable
}
