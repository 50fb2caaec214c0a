/*
 * Gathers a participant's details through chained setters and turns them into a participant-list
 * item with create(). Equality and hashing use only the id, so the mutable voice and recording
 * fields can change while the item stays in a hashed set or map. Every field left unset keeps the
 * builder's default value.
 */
package com.lanvino.common.uireusable.datatypes

/**
 * A conference participant as the participant list shows it. The conference's handle [id] is the
 * identity: two items with the same id are the same participant (so an updated item replaces the
 * old one in a list), and the voice level and recording flags change in place.
 */
class ParticipantListItemData internal constructor(
        val id: Int,
        val name: String?,
        val sipNumber: String?,
        val xmppJid: String?,
        val label: String?,
        val isMuted: Boolean,
        val isRecording: Boolean,
        val isCallCapable: Boolean,
        val isPresenterCapable: Boolean,
        val isVideoCapable: Boolean,
        val isPresenting: Boolean,
        val isDesignated: Boolean,
        val timeJoined: Long,
        val timeLeft: Long,
        val isModerator: Boolean,
        val hasVideoFloor: Boolean,
        var hasVoiceLevelInfo: Boolean,
        var isTalking: Boolean,
        var hasAudioFloor: Boolean,
        var energyLevel: Int,
        var isNetworkRecoding: Boolean
) {
    /**
     * Only the id is compared, so equals agrees with hashCode. Items with id 5 and names "A" and
     * "B" are equal, and a list lookup finds either one.
     */
    override fun equals(other: Any?): Boolean = other is ParticipantListItemData && other.id == id

    /**
     * The hash is the id itself and ignores the var fields. Changing isTalking or energyLevel on
     * an item already stored in a HashSet therefore does not lose it.
     */
    override fun hashCode(): Int = id

    /**
     * Null values print as "null" through the string template. An item built with only setId(3)
     * prints "Participant 3 null (SIP null, XMPP null)".
     */
    override fun toString(): String = "Participant $id $name (SIP $sipNumber, XMPP $xmppJid)"
}

/**
 * Builds a [ParticipantListItemData]. Unset flags are false, unset times 0 and the energy level
 * -1 (no voice level known).
 */
class ParticipantListItemDataBuilder {
    /**
     * If setId is never called, the id stays 0. Every such item then equals every other item with
     * id 0 and has the same hash.
     */
    private var id = 0
    private var name: String? = null
    private var sipNumber: String? = null
    private var xmppJid: String? = null
    private var label: String? = null
    private var isMuted = false
    private var isRecording = false
    private var isCallCapable = false
    private var isPresenterCapable = false
    private var isVideoCapable = false
    private var isPresenting = false
    private var isDesignated = false
    private var timeJoined = 0L
    private var timeLeft = 0L
    private var isModerator = false
    private var hasVideoFloor = false
    private var hasVoiceLevelInfo = false
    private var isTalking = false
    private var hasAudioFloor = false
    private var energyLevel = -1
    private var isNetworkRecoding = false

    /**
     * Each setter stores its value and returns this builder through apply, so calls chain. Calling
     * the same setter again overwrites the earlier value.
     */
    fun setId(id: Int) = apply { this.id = id }
    fun setName(name: String?) = apply { this.name = name }
    fun setSipNumber(sipNumber: String?) = apply { this.sipNumber = sipNumber }
    fun setXmppJid(xmppJid: String?) = apply { this.xmppJid = xmppJid }
    fun setLabel(label: String?) = apply { this.label = label }
    fun setIsMuted(isMuted: Boolean) = apply { this.isMuted = isMuted }
    fun setIsRecording(isRecording: Boolean) = apply { this.isRecording = isRecording }
    fun setIsCallCapable(isCallCapable: Boolean) = apply { this.isCallCapable = isCallCapable }
    fun setIsPresenterCapable(isPresenterCapable: Boolean) = apply { this.isPresenterCapable = isPresenterCapable }
    fun setIsVideoCapable(isVideoCapable: Boolean) = apply { this.isVideoCapable = isVideoCapable }
    fun setIsPresenting(isPresenting: Boolean) = apply { this.isPresenting = isPresenting }
    fun setIsDesignated(isDesignated: Boolean) = apply { this.isDesignated = isDesignated }
    fun setTimeJoined(timeJoined: Long) = apply { this.timeJoined = timeJoined }
    fun setTimeLeft(timeLeft: Long) = apply { this.timeLeft = timeLeft }
    fun setIsModerator(isModerator: Boolean) = apply { this.isModerator = isModerator }
    fun setHasVideoFloor(hasVideoFloor: Boolean) = apply { this.hasVideoFloor = hasVideoFloor }
    fun setHasVoiceLevelInfo(hasVoiceLevelInfo: Boolean) = apply { this.hasVoiceLevelInfo = hasVoiceLevelInfo }
    fun setIsTalking(isTalking: Boolean) = apply { this.isTalking = isTalking }
    fun setHasAudioFloor(hasAudioFloor: Boolean) = apply { this.hasAudioFloor = hasAudioFloor }
    fun setEnergyLevel(energyLevel: Int) = apply { this.energyLevel = energyLevel }
    fun setIsNetworkRecoding(isNetworkRecoding: Boolean) = apply { this.isNetworkRecoding = isNetworkRecoding }

    /**
     * Passes the builder's current values in constructor order. Later setter calls do not change
     * items already created, so one builder can be reused for several items.
     */
    fun create() = ParticipantListItemData(id, name, sipNumber, xmppJid, label, isMuted, isRecording, isCallCapable,
            isPresenterCapable, isVideoCapable, isPresenting, isDesignated, timeJoined, timeLeft, isModerator,
            hasVideoFloor, hasVoiceLevelInfo, isTalking, hasAudioFloor, energyLevel, isNetworkRecoding)
}
