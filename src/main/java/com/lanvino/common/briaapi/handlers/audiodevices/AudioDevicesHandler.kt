package com.lanvino.common.briaapi.handlers.audiodevices

import android.content.Context
import android.media.AudioManager
import com.lanvino.common.briaapi.EventHandler
import com.lanvino.common.briaapi.core.ApiEvent
import com.lanvino.common.briaapi.core.Header
import com.lanvino.common.briaapi.core.Request
import com.lanvino.common.briaapi.core.Response
import com.lanvino.common.briaapi.core.Route
import com.lanvino.common.briaapi.handlers.Event
import com.lanvino.common.briaapi.handlers.HandlerBase
import com.lanvino.common.briaapi.handlers.audiodevices.dtos.AudioPropertiesRequest
import com.lanvino.common.briaapi.handlers.audiodevices.dtos.AudioPropertiesResponse
import com.lanvino.common.controller.phone.EPhoneAudioOutput
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.phone.adapter.PhoneObserverAdapter
import com.lanvino.common.controller.phone.callsapi.CallsApiAdapter
import com.lanvino.common.modules.android.SystemServices
import org.simpleframework.xml.core.Persister

/**
 * Serves /status/audioProperties and /audioProperties (mute, output device, call volume) and
 * posts an "audioProperties" /statusChange event when the mute state or the output changes.
 */
class AudioDevicesHandler(
    eventHandler: EventHandler,
    private val phoneController: PhoneController,
    private val systemServices: SystemServices,
    @Suppress("unused") context: Context
) : HandlerBase(eventHandler) {

    override val routes: List<Route> = listOf(
        Route("/status/audioProperties") { audioProperties() },
        Route("/audioProperties") { setAudioProperties(it) }
    )

    private val phoneObserver = object : PhoneObserverAdapter() {
        override fun onMicrophoneMuteChanged() = changed()
    }

    private val callsListener = object : CallsApiAdapter() {
        override fun onOutputChanged(audioOutput: EPhoneAudioOutput) = changed()
    }

    init {
        phoneController.observable.attachWeakObserver(phoneObserver)
        phoneController.callsApi.addListener(callsListener)
    }

    override fun dispose() {
        phoneController.observable.detachObserver(phoneObserver)
        phoneController.callsApi.removeListener(callsListener)
        super.dispose()
    }

    private fun changed() {
        eventHandler.onNewEvent(ApiEvent(Header(Header.Method.POST, "/statusChange"), ApiEvent.Body(Event("audioProperties"))))
    }

    private fun audioProperties(): Response {
        val audio = systemServices.audioManager
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL).coerceAtLeast(1)
        val volume = audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL) * 100 / max
        val output = OUTPUTS.entries.first { it.value == phoneController.getOutputDevice() }.key
        return Response(
            Header(statusCode = Header.StatusCode.OK_200),
            Response.Body(AudioPropertiesResponse(phoneController.isMicrophoneMuted, output, volume))
        )
    }

    /** 400 without a body, for an unknown output name or a volume outside 0..100; nothing is changed then. */
    private fun setAudioProperties(request: Request): Response {
        val body = request.body ?: return Response(Header(statusCode = Header.StatusCode.BAD_REQUEST_400))
        val req = Persister().read(AudioPropertiesRequest::class.java, body.xml)
        val output = req.output?.let { OUTPUTS[it] ?: return Response(Header(statusCode = Header.StatusCode.BAD_REQUEST_400)) }
        if (req.volume != null && req.volume !in 0..100) return Response(Header(statusCode = Header.StatusCode.BAD_REQUEST_400))

        req.mute?.let { phoneController.setMicrophoneMute(it) }
        output?.let { phoneController.callsApi.setOutputDevice(it, true) }
        req.volume?.let {
            val audio = systemServices.audioManager
            val max = audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)
            audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, it * max / 100, 0)
        }
        return Response(Header(statusCode = Header.StatusCode.OK_200))
    }

    companion object {
        private val OUTPUTS = linkedMapOf(
            "earpiece" to EPhoneAudioOutput.eHandsetEarpiece,
            "speaker" to EPhoneAudioOutput.eSpeakerPhone,
            "headset" to EPhoneAudioOutput.eWiredHeadset,
            "bluetooth" to EPhoneAudioOutput.eBluetooth
        )
    }
}
