package com.lanvino.common.controller.phone.utils

import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager

import com.lanvino.common.controller.phone.EPhoneAudioOutput
import com.lanvino.common.controller.phone.PhoneController

/** Which outputs call audio can go to on this device right now. */
object AudioOutputHelper {

    /** One output; [isSelected] when call audio goes there now. */
    class AudioDevice(val device: EPhoneAudioOutput, val isSelected: Boolean)

    /**
     * The loudspeaker always; the earpiece on devices that can make phone calls and when no wired
     * headset takes its place; a wired headset and a Bluetooth headset when connected.
     */
    @JvmStatic
    fun getAvailableDevices(context: Context, phoneController: PhoneController): List<AudioDevice> {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val outputs = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).map { it.type }.toSet()
        val wired = outputs.contains(AudioDeviceInfo.TYPE_WIRED_HEADSET) ||
            outputs.contains(AudioDeviceInfo.TYPE_WIRED_HEADPHONES) || outputs.contains(AudioDeviceInfo.TYPE_USB_HEADSET)
        val bluetooth = outputs.contains(AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
        val earpiece = !wired && (outputs.contains(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) ||
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY))
        val current = phoneController.phoneAudioOutput
        return listOfNotNull(
            EPhoneAudioOutput.eHandsetEarpiece.takeIf { earpiece },
            EPhoneAudioOutput.eWiredHeadset.takeIf { wired },
            EPhoneAudioOutput.eBluetooth.takeIf { bluetooth },
            EPhoneAudioOutput.eSpeakerPhone,
        ).map { AudioDevice(it, it == current) }
    }
}
