package com.lanvino.common.sdkwrapper

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri

import com.lanvino.common.controller.phone.EPhoneAudioOutput
import com.lanvino.common.util.Log

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * Plays the app's tones and prompts (PTT tones, "you are now muted") on the chosen output, routes
 * call audio to an output and mutes the received audio. One sound plays at a time: a new one stops
 * the previous.
 */
class SoundManager(context: Context) {

    private val context: Context = context.applicationContext ?: context
    private val audioManager = this.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var player: MediaPlayer? = null

    /** The output call audio goes to, as last set through [setAudioOutput]. */
    var audioOutput: EPhoneAudioOutput = EPhoneAudioOutput.eHandsetEarpiece
        private set

    /** True while received audio is muted. */
    var isSpeakerMuted: Boolean = false
        private set

    /**
     * Plays [uri] (e.g. "android.resource://pkg/123") once, or over and over when [loop], on
     * [streamType] (an AudioManager.STREAM_ constant). On the earpiece the sound goes out as voice
     * communication so that it is heard at the ear, not on the loudspeaker. Returns false when the
     * sound cannot be played.
     */
    fun playSound(output: EPhoneAudioOutput, streamType: Int, uri: String, loop: Boolean): Boolean {
        stopSound()
        val usage = if (output == EPhoneAudioOutput.eHandsetEarpiece) AudioAttributes.USAGE_VOICE_COMMUNICATION
                    else usageOf(streamType)
        val attributes = AudioAttributes.Builder()
                .setUsage(usage)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        val mediaPlayer = MediaPlayer()
        return try {
            mediaPlayer.setAudioAttributes(attributes)
            mediaPlayer.setDataSource(context, Uri.parse(uri))
            mediaPlayer.isLooping = loop
            mediaPlayer.setOnCompletionListener { done -> if (player === done) stopSound() }
            mediaPlayer.prepare()
            mediaPlayer.start()
            player = mediaPlayer
            Log.d(TAG, "Playing $uri on $output (stream $streamType, loop $loop)")
            true
        } catch (e: Exception) {
            Log.w(TAG, "Cannot play $uri: $e")
            mediaPlayer.release()
            false
        }
    }

    /** Stops the sound being played, if any. */
    fun stopSound() {
        val current = player ?: return
        player = null
        try {
            current.stop()
        } catch (e: IllegalStateException) {
            // Never started or already stopped: nothing more to stop.
        }
        current.release()
    }

    /** Mutes or unmutes the received (call and PTT) audio. */
    fun setSpeakerMute(mute: Boolean) {
        if (isSpeakerMuted == mute) return
        isSpeakerMuted = mute
        audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL,
                if (mute) AudioManager.ADJUST_MUTE else AudioManager.ADJUST_UNMUTE, 0)
    }

    /** Routes call audio to [output] and tells the audio-output observers when it changed. */
    fun setAudioOutput(output: EPhoneAudioOutput) {
        audioManager.isSpeakerphoneOn = output == EPhoneAudioOutput.eSpeakerPhone
        if (output == EPhoneAudioOutput.eBluetooth) {
            audioManager.startBluetoothSco()
            audioManager.isBluetoothScoOn = true
        } else if (audioManager.isBluetoothScoOn) {
            audioManager.isBluetoothScoOn = false
            audioManager.stopBluetoothSco()
        }
        if (audioOutput != output) {
            audioOutput = output
            audioOutputChanges.onNext(output)
        }
    }

    fun destroy() {
        stopSound()
        if (isSpeakerMuted) setSpeakerMute(false)
    }

    private fun usageOf(streamType: Int): Int = when (streamType) {
        AudioManager.STREAM_VOICE_CALL -> AudioAttributes.USAGE_VOICE_COMMUNICATION
        AudioManager.STREAM_RING -> AudioAttributes.USAGE_NOTIFICATION_RINGTONE
        AudioManager.STREAM_ALARM -> AudioAttributes.USAGE_ALARM
        AudioManager.STREAM_NOTIFICATION -> AudioAttributes.USAGE_NOTIFICATION
        AudioManager.STREAM_DTMF -> AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING
        else -> AudioAttributes.USAGE_MEDIA
    }

    companion object {
        private const val TAG = "SoundManager"

        private val audioOutputChanges = PublishSubject.create<EPhoneAudioOutput>().toSerialized()

        /** Every change of the call audio output, from any SoundManager; nothing is replayed. */
        @JvmStatic
        fun getAudioOutputChangeObservable(): Observable<EPhoneAudioOutput> = audioOutputChanges.hide()
    }
}
