package com.lanvino.common.util.rx

import com.lanvino.common.controller.settings.core.ISettingsOwnerObserver
import com.lanvino.common.controller.settings.core.Settings
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.Subject

// Converts the settings owner to rx form.
class RxSettingsOwner(settings: Settings) {
    // Behavior rxObservable is an Observable that also remembers
    // the last value it observed, and immediately
    // "replays" this value upon subscription.
    private val subject: Subject<String> = BehaviorSubject.createDefault(settings.owner).toSerialized()

    /**
     * Held in a field so the weakly attached observer stays reachable for as long as this object
     * does.
     */
    private val ownerObserver = object : ISettingsOwnerObserver {
        override fun onOwnerChanged() {
            subject.onNext(settings.owner)
        }
    }

    /**
     * Runs after ownerObserver is initialized; placed above it, this would attach null.
     */
    init {
        settings.attachWeakOwnerObserver(ownerObserver)
    }

    val behaviorObservable: Observable<String>
        get() = subject
}
