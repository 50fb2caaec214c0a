package com.lanvino.common.controller.phone

/**
 * Where call and tone audio is played.
 */
enum class EPhoneAudioOutput {
    eHandsetEarpiece,
    eSpeakerPhone,
    eWiredHeadset,
    eBluetooth
}
