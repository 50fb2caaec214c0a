package com.lanvino.common.util.broadworks.`object`

/** Xsi `<BroadWorksAnywhere>`: the alert flags and the user's Anywhere locations. */
data class BroadWorksAnywhere(
    var isAlertAllLocationsForClickToDialCalls: Boolean = false,
    var isAlertAllLocationsForGroupPagingCalls: Boolean = false,
    var locations: Locations = Locations()
) {
    fun clone() = copy(locations = locations.clone())
}
