/*
 * Decides whether the microphone should be muted: true for an ongoing outgoing session in any
 * state except Talking, and false for every other session.
 */
package com.lanvino.common.pushtotalk

import com.lanvino.common.pushtotalk.PttConversations.PttSession
import io.reactivex.functions.Function

object MicrophoneMuteMapper : Function<PttSession, Boolean> {

    override fun apply(it: PttSession): Boolean =
        if (it is PttSession.Some.Ongoing && it.direction is PttSession.Some.Ongoing.Direction.Outgoing)
            it.state !== PttSession.Some.Ongoing.State.Talking
        else
            false

}
