/*
 * Answers screen-share status requests and pushes a "screenShare" status-change event whenever the
 * collaboration controller reports a screen share starting, updating or stopping. The listener is
 * attached in init. The status route reads isScreenshareActive and screenshareUrl live from the
 * controller and wraps them in a Session inside a ScreenShareResponse. The start route always
 * answers 400.
 */
package com.lanvino.common.briaapi.handlers.screenshare

import com.lanvino.common.briaapi.EventHandler
import com.lanvino.common.briaapi.core.ApiEvent
import com.lanvino.common.briaapi.core.Header
import com.lanvino.common.briaapi.core.Response
import com.lanvino.common.briaapi.core.Route
import com.lanvino.common.briaapi.handlers.Event
import com.lanvino.common.briaapi.handlers.HandlerBase
import com.lanvino.common.briaapi.handlers.screenshare.dtos.ScreenShareResponse
import com.lanvino.common.briaapi.handlers.screenshare.dtos.Session
import com.lanvino.common.briaapi.handlers.screenshare.dtos.StateType
import com.lanvino.common.controller.collaboration.CollaborationController
import com.lanvino.common.controller.collaboration.utils.CollabObserverAdapter

class ScreenShareHandler(
    eventHandler: EventHandler,
    private val collab: CollaborationController
) : HandlerBase(eventHandler) {

    override val routes: List<Route> get() = mRoutes

    private val mRoutes = mutableListOf<Route>(
        Route("/status/screenShare") { screenShareStatus() },
        Route("/startScreenShare") { startScreenShare() }
    )

    /**
     * Held in a field because it is attached as a weak observer, so the field keeps it reachable
     * for as long as the handler lives. All three callbacks post the same event and ignore the
     * url, leaving clients to fetch the details from /status/screenShare.
     */
    private val mCollabListener = object : CollabObserverAdapter() {
        override fun onScreenshareStarted(url: String) {
            eventHandler.onNewEvent(ApiEvent(Header(Header.Method.POST, "/statusChange"), ApiEvent.Body(Event("screenShare"))))
        }

        override fun onScreenshareUpdate() {
            eventHandler.onNewEvent(ApiEvent(Header(Header.Method.POST, "/statusChange"), ApiEvent.Body(Event("screenShare"))))
        }

        override fun onScreenshareStopped() {
            eventHandler.onNewEvent(ApiEvent(Header(Header.Method.POST, "/statusChange"), ApiEvent.Body(Event("screenShare"))))
        }
    }

    init {
        collab.observable.attachWeakObserver(mCollabListener)
    }
    
    private fun startScreenShare() : Response {
        // Starting a share is not handled here: every request gets 400 with no body.
        return Response(Header(statusCode = Header.StatusCode.BAD_REQUEST_400), null)
    }

    private fun screenShareStatus(): Response {
        val state = getStateType(collab.isScreenshareActive)
        // A missing URL is sent as an empty string, so the Session always gets a value.
        val url = collab.screenshareUrl ?: ""
        val session = Session(url, state)
        val response = ScreenShareResponse(session)
        return Response(Header(statusCode = Header.StatusCode.OK_200),
            Response.Body(response))
    }

    /**
     * Maps true to active and false to inactive; no other StateType value is produced here.
     */
    private fun getStateType(isScreenShareActive: Boolean): StateType {
        if (isScreenShareActive) {
            return StateType.active
        }
        return StateType.inactive
    }

}
