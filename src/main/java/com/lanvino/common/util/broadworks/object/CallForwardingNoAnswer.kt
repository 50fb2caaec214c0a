package com.lanvino.common.util.broadworks.`object`

/**
 * Xsi `<CallForwardingNoAnswer>`: unanswered calls go to forwardToPhoneNumber after numberOfRings
 * rings. The ring count is kept as the text the settings screen edits; empty is left out when sent.
 */
data class CallForwardingNoAnswer(
    var isActive: Boolean = false,
    var forwardToPhoneNumber: String = "",
    var numberOfRings: String = ""
) {
    fun clone() = copy()
}
