/*
 * Turns the system locale-change broadcast into an RxJava stream. The receiver is registered in
 * the constructor, so listening starts at once, and shutdown must be called to unregister it.
 * Signals sent before anyone subscribes are lost because a PublishSubject keeps no history.
 */
package com.lanvino.common.localization

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.lanvino.common.rx.GenericSignal
import com.lanvino.common.util.Log
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

class LocaleChangedObservable(private val application: Application) {

    /**
     * toSerialized makes concurrent onNext calls reach subscribers one at a time.
     */
    private val mSubject: Subject<GenericSignal> = PublishSubject.create<GenericSignal>().toSerialized()

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            Log.d("LocaleChangedObservable", intent?.toURI())
            // Each broadcast is logged and then forwarded as one GenericSignal.
            mSubject.onNext(GenericSignal)
        }
    }

    init {
        application.registerReceiver(receiver, IntentFilter("android.intent.action.LOCALE_CHANGED"))
    }

    fun shutdown() {
        application.unregisterReceiver(receiver)
    }

    val rxObservable: Observable<GenericSignal>
        get() = mSubject

    // Emits a string lookup right away and a fresh one after every locale change
    val getStringObservable: Observable<(Int) -> String>
        get() = rxObservable.map {
            // Each emission hands out the Application's getString, so subscribers look strings up
            // again after the change.
            val result: (Int) -> String = application::getString
            result
        }
            .startWith(application::getString)

}
