package com.lanvino.common.controller.collaboration.rx.impl

import com.counterpath.sdk.pb.VccsConference.ParticipantStatus

/**
 * The participants of the monitored conference, kept by the collaboration controller as the
 * conference reports them, for the call and participant screens: who we are in the conference,
 * who presents the shared screen, whether anybody records or moderates. Participants are told apart
 * by their participant number.
 */
object ParticipantManager {
    /** No participant (no conference, nobody presenting). */
    const val NONE = -1

    private val lock = Any()
    private val participants = LinkedHashMap<Int, ParticipantStatus>()
    private var selfNumber: Int = NONE
    private var presenterNumber: Int = NONE

    /** Replaces the whole list (a new participant list from the conference). */
    @JvmStatic
    fun setParticipants(list: List<ParticipantStatus>) = synchronized(lock) {
        participants.clear()
        list.forEach { participants[it.participantNumber] = it }
    }

    /** Applies a change of the list: [added] and [updated] are put in, [removed] taken out. */
    @JvmStatic
    fun applyChanges(added: List<ParticipantStatus>, removed: List<ParticipantStatus>, updated: List<ParticipantStatus>) = synchronized(lock) {
        (added + updated).forEach { participants[it.participantNumber] = it }
        removed.forEach { participants.remove(it.participantNumber) }
    }

    /** The participant number the conference gave us (NONE when not in a conference). */
    @JvmStatic
    fun setSelfNumber(number: Int) = synchronized(lock) { selfNumber = number }

    /** The participant number of who shares the screen (NONE when nobody does). */
    @JvmStatic
    fun setPresenterNumber(number: Int) = synchronized(lock) { presenterNumber = number }

    /** Forgets the conference (when it is left). */
    @JvmStatic
    fun clear() = synchronized(lock) {
        participants.clear()
        selfNumber = NONE
        presenterNumber = NONE
    }

    @JvmStatic
    fun getSelf(): ParticipantStatus? = synchronized(lock) { participants[selfNumber] }

    @JvmStatic
    fun getPresenter(): ParticipantStatus? = synchronized(lock) { participants[presenterNumber] }

    /** Everyone in the conference, in the order they came, with or without ourselves. */
    @JvmStatic
    fun getParticipants(includeSelf: Boolean): MutableList<ParticipantStatus> = synchronized(lock) {
        participants.values.filter { includeSelf || it.participantNumber != selfNumber }.toMutableList()
    }

    @JvmStatic
    fun isCurrentUserModerator(): Boolean = getSelf()?.isModerator == true

    @JvmStatic
    fun getHasModerators(): Boolean = synchronized(lock) { participants.values.any { it.isModerator } }

    @JvmStatic
    fun isAnyRecording(): Boolean = synchronized(lock) { participants.values.any { it.isRecording } }

    /**
     * Takes [self] out of [list] (matched by participant number); true when it was there, that is
     * when the list says something about ourselves.
     */
    @JvmStatic
    fun removeParticipant(self: ParticipantStatus, list: MutableList<ParticipantStatus>): Boolean =
            list.removeAll { it.participantNumber == self.participantNumber }
}
