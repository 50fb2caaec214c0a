/*
 * Supplies audio-output choices for push-to-talk. items builds a fixed list of Bluetooth, wired
 * headset and speaker entries and keeps only those that AudioOutputHelper reports as available.
 * The screen highlights the entry matching resolvedAudioDevice and stores the user's pick through
 * saveUserChoice.
 */
package com.lanvino.voip.ui.ptt

import com.lanvino.common.controller.phone.EPhoneAudioOutput
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.phone.utils.AudioOutputHelper
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.pushtotalk.PttAudioDevice
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.voip.R
import kotlin.reflect.KFunction

class PttAudioDeviceChoicePresenter : AbstractPresenter() {
    /**
     * These getters read BriaGraph on every access, so nothing is cached in the presenter.
     */
    private val pttAudioDevice: PttAudioDevice get() = BriaGraph.pttAudioDevice
    val resolvedAudioDevice get() = pttAudioDevice.resolvedAudioDevice
    val phoneController: PhoneController get() = BriaGraph.phoneCtrl
    /**
     * A bound reference to BriaGraph::getString, called with string resource ids to build item
     * labels.
     */
    val getString: KFunction<String> get() = BriaGraph::getString
    fun saveUserChoice(device: EPhoneAudioOutput) {
        pttAudioDevice.saveUserChoice(device)
    }

    /**
     * The list is rebuilt on every read. Filtering keeps the fixed order: if only speaker and
     * Bluetooth are available, the result is [Bluetooth, Speaker].
     */
    val items: List<Item> get() {
        val rawItems = listOf(
                Item(EPhoneAudioOutput.eBluetooth, R.drawable.ic_icon_bluetooth, getString(R.string.tAudioOutput_Bluetooth)),
                Item(EPhoneAudioOutput.eWiredHeadset, R.drawable.ic_icon_wired_headset, getString(R.string.tAudioOutput_Headset)),
                Item(EPhoneAudioOutput.eSpeakerPhone, R.drawable.ic_btn_speakerphone_on, getString(R.string.tAudioOutput_Speaker))
        )


        // Converted to a set of device values so each raw item is matched by a membership check.
        val availableDevices = AudioOutputHelper.getAvailableDevices(context, phoneController)
                .map { it.device }
                .toSet()
        return rawItems.filter { availableDevices.contains(it.phoneAudioOutput) }
    }

    /**
     * Pairs an output with its drawable resource id and its display label.
     */
    class Item(val phoneAudioOutput: EPhoneAudioOutput, val icon: Int, val text: String)
}
