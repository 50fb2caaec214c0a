package com.lanvino.common.briaapi.handlers.call

import android.content.Context
import com.lanvino.common.briaapi.EventHandler
import com.lanvino.common.briaapi.core.ApiEvent
import com.lanvino.common.briaapi.core.Header
import com.lanvino.common.briaapi.core.Request
import com.lanvino.common.briaapi.core.Response
import com.lanvino.common.briaapi.core.Route
import com.lanvino.common.briaapi.handlers.Event
import com.lanvino.common.briaapi.handlers.HandlerBase
import com.lanvino.common.briaapi.handlers.call.dtos.CallIdRequest
import com.lanvino.common.briaapi.handlers.call.dtos.CallStatusResponse
import com.lanvino.common.briaapi.handlers.call.dtos.CallXml
import com.lanvino.common.briaapi.handlers.call.dtos.DialRequest
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.phone.callsapi.CallInfo
import com.lanvino.common.controller.phone.callsapi.CallsApiAdapter
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import org.simpleframework.xml.core.Persister

/**
 * Serves /status/call (the calls going on), /call (dials through the primary account),
 * /answerCall, /endCall, /hold and /resume, and posts a "call" /statusChange event when a call
 * starts, changes or ends.
 */
class CallHandler(
    eventHandler: EventHandler,
    private val phoneController: PhoneController,
    private val iAccounts: IAccounts,
    private val settings: Settings,
    @Suppress("unused") context: Context
) : HandlerBase(eventHandler) {

    override val routes: List<Route> = listOf(
        Route("/status/call") { callStatus() },
        Route("/call") { dial(it) },
        Route("/answerCall") { result(phoneController.callsApi.answer()) },
        Route("/endCall") { endCall(it) },
        Route("/hold") { result(phoneController.callsApi.hold()) },
        Route("/resume") { result(phoneController.callsApi.resume()) }
    )

    private val callsListener = object : CallsApiAdapter() {
        override fun onNewCall(callInfo: CallInfo, isMostImportantCall: Boolean) = callChanged()
        override fun onCallUpdated(callInfo: CallInfo) = callChanged()
        override fun onCallEnded(callInfo: CallInfo, isLastCall: Boolean) = callChanged()
    }

    init {
        phoneController.callsApi.addListener(callsListener)
    }

    override fun dispose() {
        phoneController.callsApi.removeListener(callsListener)
        super.dispose()
    }

    private fun callChanged() {
        eventHandler.onNewEvent(ApiEvent(Header(Header.Method.POST, "/statusChange"), ApiEvent.Body(Event("call"))))
    }

    private fun callStatus(): Response {
        val calls = phoneController.callsApi.calls.filter { it.state != CallInfo.ECallState.ENDED }.map {
            CallXml(
                callId = it.callId,
                state = it.state.name.lowercase(),
                number = it.remoteUser,
                displayName = it.remoteDisplayName,
                onHold = it.isLocalHold,
                video = it.isVideo,
                timeInitiated = it.startTimestamp / 1000
            )
        }
        return Response(Header(statusCode = Header.StatusCode.OK_200), Response.Body(CallStatusResponse(calls)))
    }

    /** A video call is placed only where video is enabled in the settings; else audio is dialled. */
    private fun dial(request: Request): Response {
        val body = request.body ?: return result(false)
        val req = Persister().read(DialRequest::class.java, body.xml)
        if (req.number.isBlank()) return result(false)
        val account = iAccounts.primaryAccount ?: return Response(Header(statusCode = Header.StatusCode.NOT_FOUND_404))
        val placed = if (req.type == "video" && settings.getBool(ESetting.VideoEnabled)) {
            phoneController.callVideo(req.number.trim(), account, req.displayName)
        } else {
            phoneController.call(req.number.trim(), account, req.displayName)
        }
        return result(placed)
    }

    private fun endCall(request: Request): Response {
        val body = request.body ?: return result(false)
        val req = Persister().read(CallIdRequest::class.java, body.xml)
        if (phoneController.callsApi.calls.none { it.callId == req.callId }) {
            return Response(Header(statusCode = Header.StatusCode.NOT_FOUND_404))
        }
        return result(phoneController.callsApi.hangup(req.callId))
    }

    private fun result(done: Boolean) =
        Response(Header(statusCode = if (done) Header.StatusCode.OK_200 else Header.StatusCode.BAD_REQUEST_400))
}
