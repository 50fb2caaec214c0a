/*
 * Reports whether instant messaging and SMS over SIP are turned on, and each needs two settings to
 * be true. The instant-messaging pair can be read once or observed as a combined stream, while the
 * SMS pair can only be read on demand.
 */
package com.lanvino.common.messagingandpresence

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.rx.BoolSettingRxObservable
import io.reactivex.Observable
import io.reactivex.rxkotlin.Observables
import io.reactivex.schedulers.Schedulers

class MessagingAndPresence(private val settings: Settings) {

    private val featureImpsRx = BoolSettingRxObservable(settings, ESetting.FeatureImps)
    private val imPresenceRx = BoolSettingRxObservable(settings, ESetting.ImPresence)


    fun getFeatureImpsObservable(): Observable<Boolean> {
        return featureImpsRx.observable
    }

    fun getImPresenceObservable(): Observable<Boolean> {
        return imPresenceRx.observable
    }

    /**
     * Nothing is emitted until both sources have emitted once. After that, the AND is re-emitted
     * on the computation scheduler whenever either value changes, so true and false gives false.
     */
    fun isEnabledObservable(): Observable<Boolean> = Observables.combineLatest(
            getFeatureImpsObservable(),
            getImPresenceObservable()
    ).observeOn(Schedulers.computation())
            .map { (a, b) -> a && b }


    fun isSmsOverSipEnabled(): Boolean {
        return settings.getBool(ESetting.FeatureSms) && settings.getBool(ESetting.Sms)
    }

    fun isIMEnabled(): Boolean {
        return settings.getBool(ESetting.FeatureImps) && settings.getBool(ESetting.ImPresence)
    }
}
