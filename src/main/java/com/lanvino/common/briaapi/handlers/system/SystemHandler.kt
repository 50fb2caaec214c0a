package com.lanvino.common.briaapi.handlers.system

import android.content.Context
import com.lanvino.common.briaapi.EventHandler
import com.lanvino.common.briaapi.core.Route
import com.lanvino.common.briaapi.handlers.HandlerBase
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.modules.android.BackgroundOrForegroundObservable

/**
 * The system part of the API. No line of the app names a request or an event of it, so it serves
 * no route and posts no event; WebApiController builds it with what it is handed.
 */
class SystemHandler(
    eventHandler: EventHandler,
    @Suppress("UNUSED_PARAMETER") context: Context,
    @Suppress("UNUSED_PARAMETER") iAccounts: IAccounts,
    @Suppress("UNUSED_PARAMETER") backgroundOrForeground: BackgroundOrForegroundObservable,
    @Suppress("UNUSED_PARAMETER") phoneController: PhoneController
) : HandlerBase(eventHandler) {
    override val routes: List<Route> = emptyList()
}
