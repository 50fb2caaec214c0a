package com.lanvino.common.controller.remotedebug

/**
 * Audio levels of the current call in dB (-96..0): the current ones and the highest seen during
 * the call.
 */
class MicrophoneAndSpeakerLevel(
        val currentMicrophoneLevel: Int,
        val maxMicrophoneLevel: Int,
        val currentSpeakerLevel: Int,
        val maxSpeakerLevel: Int)
