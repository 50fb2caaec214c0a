package com.lanvino.common.briaapi.handlers.audiodevices

import android.content.Context
import com.lanvino.common.briaapi.EventHandler
import com.lanvino.common.briaapi.core.Route
import com.lanvino.common.briaapi.handlers.HandlerBase
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.modules.android.SystemServices

/**
 * The audio devices part of the API. No line of the app names a request or an event of it, so it
 * serves no route and posts no event; WebApiController builds it with what it is handed.
 */
class AudioDevicesHandler(
    eventHandler: EventHandler,
    @Suppress("UNUSED_PARAMETER") phoneController: PhoneController,
    @Suppress("UNUSED_PARAMETER") systemServices: SystemServices,
    @Suppress("UNUSED_PARAMETER") context: Context
) : HandlerBase(eventHandler) {
    override val routes: List<Route> = emptyList()
}
