/*
 * Tells whether the audio stream should stay muted, given a session and a mute flag. The result is
 * true only when the flag is set and the session is an ongoing incoming one that is Active or
 * Talking.
 */
package com.lanvino.common.pushtotalk

import com.lanvino.common.pushtotalk.PttConversations.PttSession
import io.reactivex.functions.Function
import kotlin.Pair

object EnsureAudioStreamMutedMapper : Function<Pair<PttSession, Boolean>, Boolean> {

    override fun apply(pair: Pair<PttSession, Boolean>): Boolean {
        val (session, muted) = pair
        // For example, an outgoing Talking session with the flag true gives false, and so does any
        // non-ongoing session.
        return muted && when (session) {
            is PttSession.Some.Ongoing -> when (session.direction) {
                is PttSession.Some.Ongoing.Direction.Incoming -> when (session.state) {
                    PttSession.Some.Ongoing.State.Active, PttSession.Some.Ongoing.State.Talking -> true
                    else -> false
                }
                is PttSession.Some.Ongoing.Direction.Outgoing -> false
            }
            else -> false
        }
    }

}
