package com.lanvino.common.modules

import android.os.Bundle
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * Hands the data of each push message the app receives to its subscribers (the chat API reads
 * message events from it). Messages dispatched while nobody subscribes are not kept.
 */
object PushMessageDispatcher {
    private val subject = PublishSubject.create<Bundle>().toSerialized()

    @JvmStatic
    val observable: Observable<Bundle> get() = subject

    /** Called by the push receiver with the message's data. */
    @JvmStatic
    fun dispatch(data: Bundle) {
        subject.onNext(data)
    }
}
