package com.lanvino.common.util.broadworks.`object`

/** Xsi `<CallForwardingAlways>`: every call goes to forwardToPhoneNumber while active. */
data class CallForwardingAlways(
    var isActive: Boolean = false,
    var forwardToPhoneNumber: String = "",
    var isRingSplash: Boolean = false
) {
    fun clone() = copy()
}
