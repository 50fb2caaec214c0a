package com.lanvino.common.util.broadworks.`object`

/** One `<location>` of BroadWorks Anywhere: a phone number that rings along with the user's own. */
data class Location(
    var phoneNumber: String = "",
    var description: String = "",
    var isActive: Boolean = false,
    var locationUri: String = ""
)
