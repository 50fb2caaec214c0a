/*
 * Relays application-wide configuration changes to IObserver instances held in a
 * SyncObservableDelegate and to subscribers of an Rx stream. Construction registers a
 * ComponentCallbacks2 on the application. Its onConfigurationChanged calls notify, which informs
 * the delegate observers first and then emits on the subject.
 */
package com.lanvino.common.ui

import android.app.Application
import android.content.ComponentCallbacks2
import android.content.res.Configuration
import com.lanvino.common.util.Log
import com.lanvino.common.util.SyncObservableDelegate
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

class ConfigurationChangeNotifier(private val application: Application) {

    interface IObserver {
        fun accept(newConfig: Configuration)
    }

    private val mObservers = SyncObservableDelegate<IObserver>()

    /**
     * Serialized so that onNext calls from several threads are delivered one at a time. A
     * PublishSubject replays nothing, so late subscribers miss earlier changes.
     */
    private val mSubject: Subject<Configuration> = PublishSubject.create<Configuration>().toSerialized()

    private fun notify(newConfig: Configuration) {
        mObservers.notifyObservers { it.accept(newConfig) }
        mSubject.onNext(newConfig)
    }

    val observable: SyncObservableDelegate<IObserver>
        get() = mObservers

    val rxObservable: Observable<Configuration>
        get() = mSubject

    private val componentCallbacks = object : ComponentCallbacks2 {
        override fun onConfigurationChanged(newConfig: Configuration) {
            Log.d("ConfigurationChangeNotifier", "newConfig: $newConfig")
            notify(newConfig)
        }

        override fun onLowMemory() {}

        override fun onTrimMemory(level: Int) {}
    }

    init {
        application.registerComponentCallbacks(componentCallbacks)
    }

}
