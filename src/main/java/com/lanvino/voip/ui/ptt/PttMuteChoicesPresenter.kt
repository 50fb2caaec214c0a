package com.lanvino.voip.ui.ptt

import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.pushtotalk.PttMute
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.voip.R
import org.threeten.bp.Duration

/** The ways push-to-talk can be muted from the PTT call screen: for a while, or until unmuted. */
class PttMuteChoicesPresenter : AbstractPresenter() {

    private val pttMute: PttMute get() = BriaGraph.pttMute

    /** Each choice with its text; a null duration mutes until the user unmutes. */
    class Choice(val text: Int, val duration: Duration?)

    val choices: List<Choice> = listOf(
        Choice(R.string.tPttMuteFor15Minutes, Duration.ofMinutes(15)),
        Choice(R.string.tPttMuteFor1Hour, Duration.ofHours(1)),
        Choice(R.string.tPttMuteFor8Hours, Duration.ofHours(8)),
        Choice(R.string.tPttMuteUntilTurnedBackOn, null)
    )

    fun mute(choice: Choice) {
        val duration = choice.duration
        if (duration == null) pttMute.muteUntilTurnedBackOn() else pttMute.muteFor(duration)
    }
}
