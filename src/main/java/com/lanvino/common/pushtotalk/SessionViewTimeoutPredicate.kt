/*
 * Tests whether a session's view should time out: true only for Tentative sessions.
 */
package com.lanvino.common.pushtotalk

import com.lanvino.common.pushtotalk.PttConversations.PttSession
import io.reactivex.functions.Predicate

object SessionViewTimeoutPredicate : Predicate<PttSession> {
    override fun test(it: PttSession) = it is PttSession.Some.Tentative
}
