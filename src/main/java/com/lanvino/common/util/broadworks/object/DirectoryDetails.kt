package com.lanvino.common.util.broadworks.`object`

/** One `<directoryDetails>` entry of the enterprise directory. */
data class DirectoryDetails(
    var userId: String = "",
    var firstName: String = "",
    var lastName: String = "",
    var number: String = "",
    var extension: String = "",
    var impId: String = "",
    var bridgeId: String = "",
    var roomId: String = "",
    var emailAddress: String = "",
    var mobile: String = "",
    var zip: String = "",
    var location: String = ""
)
