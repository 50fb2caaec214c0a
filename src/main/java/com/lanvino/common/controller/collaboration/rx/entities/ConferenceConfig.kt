package com.lanvino.common.controller.collaboration.rx.entities

import com.counterpath.sdk.pb.VccsConference.ConferenceConfiguration

/**
 * The settings of the user's own conference as the app changes them: a null field is left as the
 * conference has it. Read from the service with the constructor taking its configuration.
 */
data class ConferenceConfig(
        val title: String? = null,
        val locked: Boolean? = null,
        val muteLocked: Boolean? = null,
        val noModeratorOverrunMinutes: Int? = null
) {
    constructor(sdk: ConferenceConfiguration) : this(sdk.title, sdk.locked, sdk.muteLocked, sdk.noModeratorOverrunMinutes)

    /** The request to the service: the values, and the flags of the fields to set. */
    fun convertToRequest(): Pair<ConferenceConfiguration, Int> {
        val value = ConferenceConfiguration()
        var flags = 0
        title?.let { value.title = it; flags = flags or ConferenceConfiguration.FLAG_TITLE }
        locked?.let { value.locked = it; flags = flags or ConferenceConfiguration.FLAG_LOCKED }
        muteLocked?.let { value.muteLocked = it; flags = flags or ConferenceConfiguration.FLAG_MUTE_LOCKED }
        noModeratorOverrunMinutes?.let {
            value.noModeratorOverrunMinutes = it
            flags = flags or ConferenceConfiguration.FLAG_NO_MODERATOR_OVERRUN
        }
        return value to flags
    }
}
