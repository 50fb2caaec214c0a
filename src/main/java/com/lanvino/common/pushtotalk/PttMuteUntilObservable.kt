package com.lanvino.common.pushtotalk

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.util.rx.SettingRxObservable

/**
 * The PttMuteUntil setting (epoch milliseconds, 0 when not muted) of the given [PttMute]'s
 * settings, emitted now and on every change.
 */
class PttMuteUntilObservable(pttMute: PttMute) : SettingRxObservable<Long>(
    pttMute.settings, ESetting.PttMuteUntil, { pttMute.settings.getLong(ESetting.PttMuteUntil) }
)
