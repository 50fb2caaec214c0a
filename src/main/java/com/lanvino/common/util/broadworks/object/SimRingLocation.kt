package com.lanvino.common.util.broadworks.`object`

/** One `<simRingLocation>`: an address rung at the same time as the user. */
data class SimRingLocation(var address: String = "", var isAnswerConfirmationRequired: Boolean = false)
