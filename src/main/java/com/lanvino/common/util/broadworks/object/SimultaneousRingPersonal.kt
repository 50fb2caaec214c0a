package com.lanvino.common.util.broadworks.`object`

/**
 * Xsi `<SimultaneousRingPersonal>`: while active, the sim-ring locations ring with the user;
 * incomingCalls is the server's choice text ("Do not Ring if on a Call" or "Ring for all Incoming
 * Calls").
 */
data class SimultaneousRingPersonal(
    var isActive: Boolean = false,
    var incomingCalls: String = "",
    var simRingLocations: SimRingLocations = SimRingLocations()
) {
    fun clone() = copy(simRingLocations = simRingLocations.clone())
}
