/*
 * Answers the /status/phone request and pushes phone status-change events for the primary account.
 * The constructor registers the handler as an accounts state observer, so onStateChanged runs on
 * registration changes and posts a bare "phone" event on /statusChange. Clients then call the
 * route, where phoneStatus combines getPhoneState, getAccountStatus and getAccountFailureCode into
 * a PhoneStatusResponse. Every value is read from the primary account at request time; nothing is
 * cached between calls.
 */
package com.lanvino.common.briaapi.handlers.phone

import com.lanvino.common.briaapi.EventHandler
import com.lanvino.common.briaapi.core.ApiEvent
import com.lanvino.common.briaapi.core.Header
import com.lanvino.common.briaapi.core.Request
import com.lanvino.common.briaapi.core.Response
import com.lanvino.common.briaapi.core.Route
import com.lanvino.common.briaapi.handlers.Event
import com.lanvino.common.briaapi.handlers.HandlerBase
import com.lanvino.common.briaapi.handlers.phone.dtos.PhoneStatusResponse
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState

class PhoneStatusHandler(
    eventHandler: EventHandler,
    private val iAccounts: IAccounts
) : HandlerBase(eventHandler), IAccountsStateObserver {

    /**
     * Exposes the mutable list through the read-only List type, so callers see just the single
     * /status/phone route.
     */
    override val routes: List<Route> get() = mRoutes

    private val mRoutes = mutableListOf<Route>(
        Route("/status/phone") { phoneStatus(it) }
    )

    init {
        // Attaching here means state events start arriving as soon as the handler is constructed.
        iAccounts.attachStateObserver(this)
    }

    override fun onStateChanged(account: Account, state: ERegistrationState) {
        // With no primary account, every state change posts an event, so clients learn that the
        // phone has no account behind it.
        if (iAccounts.primaryAccount == null) {
            eventHandler.onNewEvent(ApiEvent(Header(Header.Method.POST, "/statusChange"), ApiEvent.Body(Event("phone"))))
            return
        }

        // Checks the account's own state rather than the state argument. Only the three settled
        // states post an event, so Registering or Unregistering on the primary account stays
        // silent, as do changes on any other account.
        if (iAccounts.isPrimaryAccount(account) &&
            (account.state == ERegistrationState.Registered ||
                    account.state == ERegistrationState.Unregistered ||
                    account.state == ERegistrationState.RegistrationFailed)
        ) {
            eventHandler.onNewEvent(ApiEvent(Header(Header.Method.POST, "/statusChange"), ApiEvent.Body(Event("phone"))))
        }
    }

    override fun onChannelStateChanged(
        account: Account,
        channel: AbstractRegistrationManager.RegistrationChannelId,
        state: IRegistrationChannelState
    ) {
        // channel state changes are not reported
    }

    private fun phoneStatus(request: Request): Response {

        // A request with no body is rejected with 400 before the account is read.
        if (request.body == null) {
            return Response(Header(statusCode = Header.StatusCode.BAD_REQUEST_400), null)
        }

        val header = Header(statusCode = Header.StatusCode.OK_200)
        
        val account = iAccounts.primaryAccount
        // The return inside let leaves phoneStatus itself, so the trailing 400 is reached only
        // when there is no primary account.
        account?.let {
            val state = getPhoneState(account)
            // call and maxLines are fixed values, the same for every account.
            val call = "allow"
            val maxLines = 6
            val accountStatus = getAccountStatus(account)
            val accountFailureCode = getAccountFailureCode(account)
            return Response(header, Response.Body(PhoneStatusResponse(state, call, maxLines, accountStatus, accountFailureCode)))
        }
        
        return Response(Header(statusCode = Header.StatusCode.BAD_REQUEST_400), null)
    }

    fun getPhoneState(account: Account): String =
        when (account.state) {
            // Only Registered counts as ready; Registering, Unregistering and failures all report
            // "not ready".
            ERegistrationState.Registered -> "ready"
            else -> "not ready"
        }

    /**
     * The state checks run before isEnabled, so a disabled account in any of these four states
     * never reports "disabled". An enabled account whose registration failed reports "failureAtServer";
     * other states of an enabled account fall back to "connected".
     */
    fun getAccountStatus(account: Account): String {
        // Example: an enabled account in Unregistering returns "failureContactingServer", while a
        // disabled account in RegistrationFailed skips the fifth branch and returns "disabled".
        if (account.state == ERegistrationState.Registered) {
            return "connected"
        } else if (account.state == ERegistrationState.Registering) {
            return "connecting"
        } else if (account.state == ERegistrationState.Unregistering) {
            return "failureContactingServer"
        } else if (account.state == ERegistrationState.Unregistered) {
            return "failureAtServer"
        } else if (account.isEnabled && account.state == ERegistrationState.RegistrationFailed) {
            return "failureAtServer"
        } else if (!account.isEnabled) {
            return "disabled"
        }
        return "connected";
    }

    /**
     * Reports the first entry of allErrors when the account is not active; an empty list yields 0.
     */
    private fun getAccountFailureCode(account: Account): Int {
        // An active account reports 0 even when allErrors is not empty.
        return if (account.isActive) {
            0
        } else account.allErrors.firstOrNull()?.code ?: 0
    }

}
