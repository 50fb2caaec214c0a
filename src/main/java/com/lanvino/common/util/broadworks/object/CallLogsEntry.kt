package com.lanvino.common.util.broadworks.`object`

/**
 * One `<callLogsEntry>`: the other party, the call start time as the server writes it (ISO 8601)
 * and the server's id of the entry, used to delete it.
 */
data class CallLogsEntry(
    var countryCode: String = "",
    var phoneNumber: String = "",
    var name: String = "",
    var time: String = "",
    var callLogId: String = ""
)
