package com.lanvino.common.controller.settings.branding

/** The transport a SIP account signals over (EAccountSetting.SipTransport). */
enum class ESipTransportType {
    UDP,
    TCP,
    TLS
}
