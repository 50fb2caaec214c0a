package com.lanvino.voip.ui.ptt

import com.lanvino.common.pushtotalk.PttMute
import com.lanvino.common.util.Optional
import io.reactivex.Observable

// The PTT call screen reads these as properties; the presenter and PttMute give them as functions.

/** Whether the user may mute push-to-talk (the PttMuteAllowed setting). */
val PttCallPresenter.isMuteAllowed: Boolean
    get() = isMuteAllowed()

/** The SIP URI a two-way call to the other party would use: present only in a one-to-one session. */
val PttCallPresenter.sipUriForTwoWayCall: Observable<Optional<String>>
    get() = getSipUriForTwoWayCall()

/** Whether push-to-talk is muted now, then each change. */
val PttMute.isMutedObservable: Observable<Boolean>
    get() = isMutedObservable()
