package com.lanvino.common.permission

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * Whether the phone-state permission was granted in the wizard; a new subscriber gets the latest
 * value first (false until the grant is reported).
 */
object PhoneStatePermissionObservable {
    private val subject = BehaviorSubject.createDefault(false)

    @JvmStatic
    val observable: Observable<Boolean> get() = subject.distinctUntilChanged()

    @JvmStatic
    fun setNewValue(granted: Boolean) {
        subject.onNext(granted)
    }
}
