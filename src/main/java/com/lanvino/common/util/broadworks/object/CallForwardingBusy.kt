package com.lanvino.common.util.broadworks.`object`

/** Xsi `<CallForwardingBusy>`: calls go to forwardToPhoneNumber while the user is busy. */
data class CallForwardingBusy(var isActive: Boolean = false, var forwardToPhoneNumber: String = "") {
    fun clone() = copy()
}
