package com.lanvino.common.controller.phone

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * The phone state ([IPhoneCtrlEvents.EPhoneState]) as a stream, for code that cannot wait for the
 * phone controller (own presence shows "on the phone" from it). The phone controller reports each
 * change; the stream starts at eIdle.
 */
object PhoneStateRxObservable {

    private val subject = BehaviorSubject.createDefault(IPhoneCtrlEvents.EPhoneState.eIdle)

    /** The current state at once, then each change. */
    @JvmStatic
    val observable: Observable<IPhoneCtrlEvents.EPhoneState> = subject.distinctUntilChanged()

    @JvmStatic
    fun update(state: IPhoneCtrlEvents.EPhoneState) = subject.onNext(state)
}
