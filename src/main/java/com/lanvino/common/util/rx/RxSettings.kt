/*
 * Exposes individual settings of the given Settings as RxJava Observables, one public property per
 * setting. Each setting is backed by a private holder built lazily from the shared settings object
 * and its ESetting key, so no holder exists until its public property is first read. Public
 * properties only forward the holder's observable, except the brand tint, which is converted to a
 * PackedColor on the way out.
 */
package com.lanvino.common.util.rx

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.pushtotalk.PttUnicastIpRange
import com.lanvino.common.ui.PackedColor
import com.lanvino.common.uiframework.coloring.Coloring
import io.reactivex.Observable

// Converts settings values to rx form.
class RxSettings(private val settings: Settings) {
    /**
     * Kotlin's default lazy is synchronized, so each holder is created at most once per RxSettings
     * even if first read from several threads at once; all holders share the same settings
     * instance.
     */
    private val mImPresence by lazy { BoolSettingRxObservable(settings, ESetting.ImPresence) }
    private val mNotificationsEnabled by lazy { BoolSettingRxObservable(settings, ESetting.NotificationsEnabled) }
    private val mNotificationsMissedCallEnabled by lazy { BoolSettingRxObservable(settings, ESetting.NotificationsMissedCallEnabled) }
    private val mNotificationsVoicemailEnabled by lazy { BoolSettingRxObservable(settings, ESetting.NotificationsVoicemailEnabled) }
    private val mNotificationsBuddyRequestEnabled by lazy { BoolSettingRxObservable(settings, ESetting.NotificationsBuddyRequestEnabled) }
    private val mSms by lazy { BoolSettingRxObservable(settings, ESetting.Sms) }
    private val mColorBrandTint by lazy { StringSettingRxObservable(settings, ESetting.ColorBrandTint) }
    private val mPttDefaultChannel by lazy { StringSettingRxObservable(settings, ESetting.PttDefaultChannel) }
    /**
     * List-valued settings use the generic holder and pass a bound getter of settings, such as
     * settings::getPttChannels, alongside the key.
     */
    private val mPttChannels by lazy { SettingRxObservable(settings, ESetting.PttChannels, settings::getPttChannels) }
    private val mPttPinnedChannels by lazy { SettingRxObservable(settings, ESetting.PttPinnedChannels, settings::getPttPinnedChannels) }
    private val mPttDisabledChannels by lazy { SettingRxObservable(settings, ESetting.PttDisabledChannels, settings::getPttDisabledChannels) }
    private val mPushToTalkEnabled by lazy { BoolSettingRxObservable(settings, ESetting.PushToTalkEnabled) }
    private val mPttUnicastPort by lazy { IntSettingRxObservable(settings, ESetting.PttUnicastPort) }
    private val mPttUnicastIpRanges by lazy { SettingRxObservable(settings, ESetting.PttUnicastIpRanges, settings::getPttUnicastIpRanges) }
    private val mPttKeepAlive by lazy { BoolSettingRxObservable(settings, ESetting.PttKeepAlive) }

    /**
     * Reading a property forces its lazy holder and returns that holder's observable; the custom
     * getter runs again on every read.
     */
    val imPresence: Observable<Boolean> get() = mImPresence.observable
    val notificationsEnabled: Observable<Boolean> get() = mNotificationsEnabled.observable
    val notificationsMissedCallEnabled: Observable<Boolean> get() = mNotificationsMissedCallEnabled.observable
    val notificationsVoicemailEnabled: Observable<Boolean> get() = mNotificationsVoicemailEnabled.observable
    val notificationsBuddyRequestEnabled: Observable<Boolean> get() = mNotificationsBuddyRequestEnabled.observable
    val sms: Observable<Boolean> get() = mSms.observable
    /**
     * The getter builds a new chain on every read: each string from the tint setting goes through
     * Coloring.decodeColor, and the result is wrapped in PackedColor, so subscribers receive
     * colors rather than raw strings.
     */
    val colorBrandTint: Observable<PackedColor> get() = mColorBrandTint.observable
            .map { Coloring.decodeColor(it) }
            .map { PackedColor(it) }

    val pttDefaultChannel: Observable<String> get() = mPttDefaultChannel.observable
    val pttChannels: Observable<List<String>> get() = mPttChannels.observable
    val pttPinnedChannels: Observable<List<String>> get() = mPttPinnedChannels.observable
    val pttDisabledChannels: Observable<List<String>> get() = mPttDisabledChannels.observable
    val pushToTalkEnabled: Observable<Boolean> get() = mPushToTalkEnabled.observable
    val pttUnicastPort: Observable<Int> get() = mPttUnicastPort.observable
    val pttUnicastIpRanges: Observable<List<PttUnicastIpRange>> get() = mPttUnicastIpRanges.observable
    val pttKeepAlive: Observable<Boolean> get() = mPttKeepAlive.observable
}
