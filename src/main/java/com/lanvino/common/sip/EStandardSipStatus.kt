package com.lanvino.common.sip

/**
 * The SIP response codes the app compares against (RFC 3261 section 21), each with its reason
 * phrase.
 */
enum class EStandardSipStatus(val code: Int, val reason: String) {
    SC_PROGRESS(183, "Session Progress"),
    SC_OK(200, "OK"),
    SC_MULTIPLE_CHOICES(300, "Multiple Choices"),
    SC_MOVED_TEMPORARILY(302, "Moved Temporarily"),
    SC_BAD_REQUEST(400, "Bad Request"),
    SC_NOT_FOUND(404, "Not Found"),
    SC_GONE(410, "Gone"),
    SC_BUSY_HERE(486, "Busy Here"),
    SC_REQUEST_TERMINATED(487, "Request Terminated"),
    SC_BUSY_EVERYWHERE(600, "Busy Everywhere"),
    SC_DECLINE(603, "Decline")
}
