package com.lanvino.common.briaapi.handlers.callhistory

import android.content.Context
import android.content.Intent
import com.lanvino.common.briaapi.EventHandler
import com.lanvino.common.briaapi.core.ApiEvent
import com.lanvino.common.briaapi.core.Header
import com.lanvino.common.briaapi.core.Request
import com.lanvino.common.briaapi.core.Response
import com.lanvino.common.briaapi.core.Route
import com.lanvino.common.briaapi.handlers.Event
import com.lanvino.common.briaapi.handlers.HandlerBase
import com.lanvino.common.briaapi.handlers.callhistory.dtos.CallHistoryEntry
import com.lanvino.common.briaapi.handlers.callhistory.dtos.CallHistoryRequest
import com.lanvino.common.briaapi.handlers.callhistory.dtos.CallHistoryResponse
import com.lanvino.common.controller.calllog.db.calllogapi.CallLogApiDao
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogBaseDao
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.controller.settings.core.Settings
import io.reactivex.disposables.Disposable
import org.simpleframework.xml.core.Persister

/**
 * Serves /status/callHistory (the newest entries of the current owner, all or of one kind),
 * /showHistory (opens the call history screen) and posts a "callHistory" /statusChange event
 * whenever the owner's call log changes.
 */
class CallHistoryHandler(
    eventHandler: EventHandler,
    private val apiDao: CallLogApiDao,
    private val callLogDao: CallLogBaseDao,
    private val settings: Settings,
    private val context: Context
) : HandlerBase(eventHandler) {

    override val routes: List<Route> = listOf(
        Route("/status/callHistory") { callHistory(it) },
        Route("/showHistory") { showHistory() }
    )

    // The first emission is the log as it stands, not a change.
    private val changes: Disposable = callLogDao.callLogChanges(settings.owner).skip(1).subscribe({
        eventHandler.onNewEvent(ApiEvent(Header(Header.Method.POST, "/statusChange"), ApiEvent.Body(Event("callHistory"))))
    }, {})

    override fun dispose() {
        changes.dispose()
        super.dispose()
    }

    /** 400 without a body or for an unknown entryType or a count below one. */
    private fun callHistory(request: Request): Response {
        val body = request.body ?: return Response(Header(statusCode = Header.StatusCode.BAD_REQUEST_400))
        val req = Persister().read(CallHistoryRequest::class.java, body.xml)
        val types = ENTRY_TYPES[req.entryType]
        if (req.count < 1 || (types == null && req.entryType != ALL)) {
            return Response(Header(statusCode = Header.StatusCode.BAD_REQUEST_400))
        }
        val owner = settings.owner
        val entries = if (types == null) {
            apiDao.getHistory(owner, req.count, 0).blockingGet()
        } else {
            callLogDao.getAllByCallTypes(types, owner).blockingGet().take(req.count)
        }
        return Response(
            Header(statusCode = Header.StatusCode.OK_200),
            Response.Body(CallHistoryResponse(entries.map { toEntry(it) }))
        )
    }

    private fun showHistory(): Response {
        context.startActivity(
            Intent(ACTION_SHOW_CALL_HISTORY).setPackage(context.packageName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        return Response(Header(statusCode = Header.StatusCode.OK_200))
    }

    private fun toEntry(entity: CallLogEntity) = CallHistoryEntry(
        type = ENTRY_TYPES.entries.firstOrNull { entity.callType in it.value }?.key ?: entity.callType.name.lowercase(),
        number = entity.number,
        displayName = entity.remoteName,
        duration = entity.durationSeconds,
        timeInitiated = entity.date / 1000,
        accountId = entity.accountId
    )

    companion object {
        private const val ALL = "all"
        private const val ACTION_SHOW_CALL_HISTORY = "com.lanvino.voip.action.SHOW_CALL_HISTORY"

        /** The kinds a client can ask for and the call log types each covers. */
        private val ENTRY_TYPES = linkedMapOf(
            "missed" to arrayOf(CallType.MISSED),
            "received" to arrayOf(CallType.INCOMING, CallType.COMPLETED_ELSEWHERE, CallType.FORWARDED),
            "dialed" to arrayOf(CallType.OUTGOING)
        )
    }
}
