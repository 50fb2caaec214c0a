package com.lanvino.common.briaapi.handlers.system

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
import com.lanvino.common.briaapi.handlers.system.dtos.SystemStatusResponse
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.modules.android.BackgroundOrForegroundObservable
import io.reactivex.disposables.Disposable

/**
 * Serves /status/system and /bringToFront (shows the app's main screen), and posts a "system"
 * /statusChange event when the app goes to the foreground or background.
 */
class SystemHandler(
    eventHandler: EventHandler,
    private val context: Context,
    private val iAccounts: IAccounts,
    private val backgroundOrForeground: BackgroundOrForegroundObservable,
    private val phoneController: PhoneController
) : HandlerBase(eventHandler) {

    override val routes: List<Route> = listOf(
        Route("/status/system") { systemStatus(it) },
        Route("/bringToFront") { bringToFront() }
    )

    private val appState: Disposable = backgroundOrForeground.observable.subscribe({
        eventHandler.onNewEvent(ApiEvent(Header(Header.Method.POST, "/statusChange"), ApiEvent.Body(Event("system"))))
    }, {})

    override fun dispose() {
        appState.dispose()
        super.dispose()
    }

    private fun systemStatus(request: Request): Response {
        if (request.body == null) return Response(Header(statusCode = Header.StatusCode.BAD_REQUEST_400))
        return Response(
            Header(statusCode = Header.StatusCode.OK_200),
            Response.Body(
                SystemStatusResponse(
                    appState = backgroundOrForeground.currentState.name.lowercase(),
                    registeredAccounts = iAccounts.accounts.count { it.isActive },
                    activeCalls = phoneController.callCount
                )
            )
        )
    }

    /** 404 when the package has no launcher screen. */
    private fun bringToFront(): Response {
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: return Response(Header(statusCode = Header.StatusCode.NOT_FOUND_404))
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
        return Response(Header(statusCode = Header.StatusCode.OK_200))
    }
}
