package com.lanvino.common.briaapi.security

/**
 * An application (named by its User-Agent) and whether it may use the API. Stored in the list
 * settings LocalWebSocketApiUserList and ProvisionedWebSocketApiUserList, which need the
 * no-argument constructor the defaults give.
 */
data class WebSocketApiUser(
    var application: String = "",
    var allowed: Boolean = false
)
