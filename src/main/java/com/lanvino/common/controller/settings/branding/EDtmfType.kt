package com.lanvino.common.controller.settings.branding

/**
 * How a SIP account sends DTMF digits (EAccountSetting.DtmfType): RTP events (RFC 2833), tones
 * in the audio, or SIP INFO requests.
 */
enum class EDtmfType {
    RFC,
    INBAND,
    SIP
}
