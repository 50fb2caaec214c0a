package com.lanvino.common.briaapi

/** Told the user's answer to a connection request of the application named by its user agent. */
interface AccessListener {
    fun onAllowed(userAgent: String)

    fun onDeclined(userAgent: String)
}
