/*
 * Predicate that matches a participant by remote address alone, ignoring every other field.
 */
package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.util.im.Participant

internal class ParticipantUpdatedPredicate(
    private val participant: Participant
) : (Participant) -> Boolean {
    override fun invoke(it: Participant): Boolean {
        return it.remoteAddress == participant.remoteAddress
    }
}
