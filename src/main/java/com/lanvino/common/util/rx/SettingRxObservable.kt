/*
 * Exposes one setting as an Observable: a BehaviorSubject seeded with the getter's value replays
 * it to subscribers, then emits each value re-read on change notification.
 */
package com.lanvino.common.util.rx

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.Settings
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

open class SettingRxObservable<T>(
        settings: Settings,
        setting: ESetting,
        private val getter: () -> T
) {

    /**
     * Serialized so notifications from several threads reach subscribers one at a time.
     */
    private val subject = BehaviorSubject.createDefault<T>(getter()).toSerialized()

    private val settingsObserver = object : ISettingsObserver {

        override fun onSettingsChanged(changedSettings: Set<ESetting>) {
            subject.onNext(getter())
        }
    }

    init {
        settings.attachWeakObserver(settingsObserver, setOf(setting))
    }

    val observable: Observable<T>
        get() = subject
}
