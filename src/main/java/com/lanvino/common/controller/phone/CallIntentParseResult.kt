package com.lanvino.common.controller.phone

import android.content.Intent
import android.net.Uri
import android.telecom.TelecomManager
import android.telecom.VideoProfile

/**
 * What a call intent from outside (the system dialer, a tel:/sip: link, a shortcut) asks for: the
 * number or address to call, whether as a video call, and whether the user is to be asked first
 * if the device's own phone should place it ("...action.CALL_NATIVE_PROMPT").
 *
 * @throws IllegalArgumentException when the intent carries nothing to call.
 */
class CallIntentParseResult(intent: Intent) {
    /** The intent's URI scheme in lower case ("tel", "sip", ...), empty when it has none. */
    val scheme: String

    /** The number or address, without scheme, "//" or parameters. */
    val number: String

    val isVideo: Boolean =
        intent.getIntExtra(TelecomManager.EXTRA_START_CALL_WITH_VIDEO_STATE, VideoProfile.STATE_AUDIO_ONLY) != VideoProfile.STATE_AUDIO_ONLY

    /** The intent's action (Intent.ACTION_CALL, ACTION_DIAL, the app's own call action, ...). */
    val action: String? = intent.action

    val isNativePrompt: Boolean = intent.action?.endsWith(NATIVE_PROMPT_SUFFIX) == true

    init {
        val data: Uri? = intent.data
        scheme = data?.scheme?.lowercase().orEmpty()
        val raw = data?.schemeSpecificPart ?: intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER) ?: ""
        number = raw.removePrefix("//").substringBefore('?').substringBefore(';').trim()
        require(number.isNotEmpty()) { "No number in call intent $intent" }
    }

    override fun toString(): String =
        "CallIntentParseResult(action=$action, scheme=$scheme, number=$number, video=$isVideo, nativePrompt=$isNativePrompt)"

    private companion object {
        const val NATIVE_PROMPT_SUFFIX = ".action.CALL_NATIVE_PROMPT"
    }
}
