package com.lanvino.common.util.broadworks.`object`

/** Xsi `<BroadWorksAnywhereLocation>`: one Anywhere location with its call handling options. */
data class BroadWorksAnywhereLocation(
    var phoneNumber: String = "",
    var description: String = "",
    var isActive: Boolean = false,
    var isBroadworksCallControl: Boolean = false,
    var isUseDiversionInhibitor: Boolean = false,
    var isAnswerConfirmationRequired: Boolean = false
)
