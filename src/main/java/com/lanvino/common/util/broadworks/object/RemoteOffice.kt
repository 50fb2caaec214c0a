package com.lanvino.common.util.broadworks.`object`

/** Xsi `<RemoteOffice>`: calls are placed and taken on remoteOfficeNumber while active. */
data class RemoteOffice(var isActive: Boolean = false, var remoteOfficeNumber: String = "") {
    fun clone() = copy()
}
