/*
 * Mutes the microphone and stops local video capture during a call while the device lies face down
 * with something near the proximity sensor, then restores them when the device turns face up or
 * the object moves away. The constructor checks the feature flag and sensor support, takes the
 * call and sound managers from the stack stream, and registers for setting changes and phone
 * events. Phone events start sensor listening when a call connects and stop it when the last call
 * ends. Both sensor streams drive disableMediaInput and enableMediaInput, which share
 * mInputDisabled, mWasMuted and mWasSendingVideo so that only what this class turned off is turned
 * back on.
 */
package com.lanvino.common.controller.phone

import android.app.Application
import android.hardware.SensorManager

import com.lanvino.common.R
import com.lanvino.common.controller.collaboration.rx.impl.ParticipantManager
import com.lanvino.common.controller.phone.adapter.PhoneObserverAdapter
import com.lanvino.common.controller.phone.callsapi.ICallsApi
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.controller.video.VideoController
import com.lanvino.common.sdkwrapper.CallManager
import com.lanvino.common.sdkwrapper.SipStackManager
import com.lanvino.common.sdkwrapper.SoundManager
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.DeviceOrientationSensor
import com.lanvino.common.util.Log
import com.lanvino.common.util.ProximitySensor
import com.counterpath.sdk.pb.VccsConference

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.plusAssign

class CallControlByDeviceOrientation (private val application: Application,
                                       private val settings: Settings,
                                       private val phoneCtrl: PhoneController,
                                       private val videoCtrl: VideoController,
                                       private val callApi: ICallsApi,
                                       private val sensorManager: SensorManager,
                                       private val stackObserver: Observable<SipStackManager>): ISettingsObserver {

    /**
     * True from connectToSensors until disconnectFromSensors; the phone observer checks it so
     * sensors are not subscribed twice.
     */
    private var listening: Boolean = false

    private val TAG = "CallControlByDeviceOrientation"

    private var mProximity: ProximitySensor? = null
    private var mOrientation: DeviceOrientationSensor? = null
    private lateinit var manager: CallManager
    private lateinit var soundManager: SoundManager
    private var mComposite = CompositeDisposable()
    private val PROXIMITY_LIMIT = 4.0f

    /**
     * Microphone mute state saved when input was disabled; enableMediaInput unmutes only when this
     * is false, so a mute the user set before stays in place.
     */
    private var mWasMuted: Boolean = false
    private var mWasSendingVideo: Boolean = false
    /**
     * Makes disabling and enabling idempotent: repeated face-down readings return early instead of
     * overwriting the saved mute and video state.
     */
    private var mInputDisabled: Boolean = false

    private val phoneCtrlObserver = object : PhoneObserverAdapter() {
        override fun onCallConnected(activeCalls: Int) {
            if (activeCalls > 0 && !listening) {
                connectToSensors()
            }
        }

        override fun onCallEnded(activeCalls: Int) {
            if (activeCalls == 0 && listening) {
                disconnectFromSensors()
                // Saved state is cleared so the next call starts from nothing disabled.
                mWasMuted = false
                mWasSendingVideo = false
                mInputDisabled = false
            }
        }
    }

    private var stackDisposable: Disposable? = null

    init {
        if(settings.getBool(ESetting.FeatureDisableCallMediaInputWhenFaceDown) &&
                ProximitySensor.isSupported(sensorManager) &&
                DeviceOrientationSensor.isSupported(sensorManager)) {
            Log.d(TAG, "Main feature is ON and all sensors are present on device. Attaching listeners")

            settings.attachWeakObserver(this, setOf(ESetting.DisableCallMediaInputWhenFaceDownEnabled))

            // Fills the lateinit soundManager; playYouAreNowMutedSound reads it, so it must have
            // emitted before the sensors can trigger a mute.
            stackDisposable = stackObserver.subscribe({ stack ->
                    manager = stack.callManager
                    soundManager = stack.soundManager
            }, { error ->
                    Log.d(TAG, "Error on stack stream", error)
            })

            // If the user setting is off now, the phone observer is attached later by
            // onSettingsChanged when it is turned on.
            if(settings.getBool(ESetting.DisableCallMediaInputWhenFaceDownEnabled)) {
                phoneCtrl.observable.attachWeakObserver(phoneCtrlObserver)
            }
        } else {
            Log.d(TAG, "Not all conditions are satisfied. Listeners are not attached")
        }
    }

    /**
     * When enabled during an ongoing call, sensors are started at once because no connect event
     * will arrive for that call; when disabled, phone events are ignored and sensors released.
     */
    override fun onSettingsChanged(changedSettings: Set<ESetting>) {
        if(settings.getBool(ESetting.DisableCallMediaInputWhenFaceDownEnabled)) {
            phoneCtrl.observable.attachWeakObserver(phoneCtrlObserver)
            if(phoneCtrl.activeCall != null) {
                connectToSensors()
            }
        } else {
            phoneCtrl.observable.detachObserver(phoneCtrlObserver)
            disconnectFromSensors()
        }
    }

    private fun disconnectFromSensors() {
        Log.d(TAG, "Disconnecting from sensors")
        // clear disposes the subscriptions but leaves the composite usable for the next
        // connectToSensors.
        mComposite.clear()
        mProximity?.destroy()
        mProximity = null
        mOrientation?.destroy()
        mOrientation = null
        listening = false
    }

    private fun connectToSensors() {
        Log.d(TAG, "Connecting to sensors")
        mProximity = ProximitySensor(sensorManager)
        mOrientation = DeviceOrientationSensor(sensorManager)
        // Face up restores input directly, whatever the proximity reading.
        mComposite += mOrientation!!.changes()
                .filter { orientation ->
                    orientation == DeviceOrientationSensor.Orientation.FaceUp
                }
                .subscribe({ orientation ->
                    Log.d(TAG, "Orientation changed to face up enabling audio")
                    enableMediaInput()
                }, {
                    // errors on this stream are ignored
                })

        // switchMap drops the previous proximity subscription on every orientation change, so
        // proximity is watched only while not face up; FaceUp maps to an empty stream and
        // restoring is left to the subscription above.
        mComposite += mOrientation!!.changes()
                .doOnNext { orientation -> Log.d(TAG, "Orientation changed to: " + orientation.name) }
                .switchMap {
                    if (it == DeviceOrientationSensor.Orientation.FaceUp) {
                        Log.d(TAG, "Orientation changed to face up sending empty emission")
                        Observable.empty<ProximitySensor.ProximityUpdate>()
                    } else {
                        Log.d(TAG, "Orientation changed to face down switching to proximity sensor stream")
                        mProximity!!.changesWithPrevious()
                    }
                }
                // true means media input should be disabled
                .map {
                    // With no previous reading, 3.0 gives 3.0 < 4.0, so true and input is
                    // disabled; exactly 4.0 gives false.
                    if (it.previous == null) {
                        Log.d(TAG, "Initial update")
                        val res = it.current < PROXIMITY_LIMIT
                        Log.d(TAG, "Result: $res")
                        res
                    } else {
                        Log.d(TAG, "Subsequent update")
                        // Previous 3.0 and current 5.0 still yields true, so input stays off for
                        // one more reading; a following 5.0 after 5.0 reaches the else branch
                        // where 5.0 <= 4.0 is false and input is restored. Exactly 4.0 counts as
                        // true here.
                        if (it.previous < PROXIMITY_LIMIT && it.current > PROXIMITY_LIMIT) {
                            Log.d(TAG, "Proximity was below limit on previous update: result = true")
                            true
                        } else {
                            val res = it.current <= PROXIMITY_LIMIT
                            Log.d(TAG, "Proximity was above limit on previous update: result = $res")
                            res
                        }
                    }
                }
                .subscribe({ b ->
                    if (b) {
                        disableMediaInput()
                    } else {
                        enableMediaInput()
                    }
                }, { e ->
                    CrashInDebug.with(TAG, "Error on main stream $e")
                })
        listening = true
    }

    private fun disableMediaInput() {
        Log.d(TAG, "OFF")
        val call = phoneCtrl.activeCall
        // Applies only with an active call or a conference; the early return keeps the state saved
        // on the first disable.
        if(call != null || phoneCtrl.isConferenceCall) {
            if (mInputDisabled) return
            mInputDisabled = true
            mWasMuted = phoneCtrl.isMicrophoneMuted
            if (!mWasMuted) {
                phoneCtrl.setMicrophoneMute(true)
                // For this call type the sound is skipped when the participant status already
                // shows self as muted; an unknown status still plays it.
                if (call != null && call.isVccsCall) {
                    val self: VccsConference.ParticipantStatus? = ParticipantManager.getSelf()
                    if (self == null || !self.isMuted) {
                        playYouAreNowMutedSound()
                    }
                } else {
                    playYouAreNowMutedSound()
                }
            }

            if (call != null) {
                // Without video data for the call, the method returns after muting and
                // mWasSendingVideo keeps its earlier value.
                val videoData = videoCtrl.getVideoData(call.callId) ?: return
                mWasSendingVideo = videoData.sendLocalVideo
                if (mWasSendingVideo)
                    callApi.stopCapture()
            }
        }
    }

    private fun enableMediaInput() {
        Log.d(TAG, "ON")
        // Nothing happens without a call, or when this class has not disabled input, so face-up
        // events after a user mute leave it untouched.
        if (phoneCtrl.activeCall == null && phoneCtrl.isConferenceCall == false) return
        if (!mInputDisabled) return
        mInputDisabled = false

        if (!mWasMuted)
            phoneCtrl.setMicrophoneMute(false)

        if (mWasSendingVideo)
            callApi.startCapture()
    }

    private fun playYouAreNowMutedSound() {
        // Builds an android.resource URI to the bundled nowmuted sound and plays it on the current
        // phone audio output.
        soundManager.playSound(phoneCtrl.phoneAudioOutput, 3, "android.resource://" + application.getPackageName() + "/" + R.raw.nowmuted, false)
    }
}
