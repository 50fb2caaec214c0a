/*
 * Keeps the user's preferred push-to-talk audio output in settings, signals each saved change, and
 * decides which output to actually use. The resolved output reads the saved choice and falls back
 * to speakerphone when nothing is stored. A saved choice is kept only while it appears among the
 * outputs available at that moment. Listeners are signalled after the setting is written, so
 * reading the output again gives the new choice.
 */
package com.lanvino.common.pushtotalk

import android.app.Application
import com.lanvino.common.controller.phone.EPhoneAudioOutput
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.phone.utils.AudioOutputHelper
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.rx.GenericSignal
import com.lanvino.common.util.Log
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

class PttAudioDevice(private val settings: Settings,
                     private val application: Application,
                     private val phoneController: PhoneController) {

    /**
     * Serialized so that concurrent calls to saveUserChoice emit safely. A PublishSubject replays
     * nothing, so subscribers only see changes made after they subscribe.
     */
    private val deviceSelectedByUserChangedSubject: Subject<GenericSignal> = PublishSubject.create<GenericSignal>().toSerialized()

    fun getDeviceSelectedByUser(): EPhoneAudioOutput? {
        val value: Any? = settings.getEnum(ESetting.PttDefaultAudioDevice, EPhoneAudioOutput::class.java)
        // A stored value that is not an EPhoneAudioOutput becomes null, which counts as no choice.
        return if (value is EPhoneAudioOutput) value else null
    }

    val deviceSelectedByUserChanged: Observable<GenericSignal>
        get() = deviceSelectedByUserChangedSubject

    fun saveUserChoice(value: EPhoneAudioOutput) {
        settings.set(ESetting.PttDefaultAudioDevice, value)
        deviceSelectedByUserChangedSubject.onNext(GenericSignal)
    }

    val resolvedAudioDevice: EPhoneAudioOutput
        get() {
            val deviceSelectedByUser = getDeviceSelectedByUser() ?: return EPhoneAudioOutput.eSpeakerPhone
            // Availability is queried again on every read, so the result can change without a new
            // save. For example, a saved output missing from this list resolves to speakerphone.
            val availableDevice = AudioOutputHelper.getAvailableDevices(application, phoneController)
                .map { it.device }

            return if (availableDevice.contains(deviceSelectedByUser)) {
                Log.d(TAG, "Audio available devices contains user selection: $deviceSelectedByUser ")
                deviceSelectedByUser
            } else {
                EPhoneAudioOutput.eSpeakerPhone
            }
        }

    companion object {
        private const val TAG = "PttAudioDevice"
    }

}
