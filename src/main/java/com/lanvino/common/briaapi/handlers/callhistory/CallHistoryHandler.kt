package com.lanvino.common.briaapi.handlers.callhistory

import android.content.Context
import com.lanvino.common.briaapi.EventHandler
import com.lanvino.common.briaapi.core.Route
import com.lanvino.common.briaapi.handlers.HandlerBase
import com.lanvino.common.controller.calllog.db.calllogapi.CallLogApiDao
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogBaseDao
import com.lanvino.common.controller.settings.core.Settings

/**
 * The call history part of the API. No line of the app names a request or an event of it, so it
 * serves no route and posts no event; WebApiController builds it with what it is handed.
 */
class CallHistoryHandler(
    eventHandler: EventHandler,
    @Suppress("UNUSED_PARAMETER") apiDao: CallLogApiDao,
    @Suppress("UNUSED_PARAMETER") callLogDao: CallLogBaseDao,
    @Suppress("UNUSED_PARAMETER") settings: Settings,
    @Suppress("UNUSED_PARAMETER") context: Context
) : HandlerBase(eventHandler) {
    override val routes: List<Route> = emptyList()
}
