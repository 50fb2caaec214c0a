package com.lanvino.common.briaapi

import com.lanvino.common.briaapi.core.ApiEvent

/** Takes the unsolicited events the handlers raise and sends them to the connected clients. */
interface EventHandler {
    fun onNewEvent(event: ApiEvent)
}
