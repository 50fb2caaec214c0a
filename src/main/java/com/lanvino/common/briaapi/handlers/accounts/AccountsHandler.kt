/*
 * Serves the /status/account route and pushes /statusChange events to the event handler.
 * Construction registers the handler as an observer of both the accounts and provisioning
 * services. Account changes then emit an "account" event, and login or logout emits an
 * "authentication" event. A status request is parsed from XML, narrowed to SIP or XMPP accounts,
 * and answered with an XML list giving each account's name, id, type and enabled and registered
 * flags.
 */
package com.lanvino.common.briaapi.handlers.accounts

import com.lanvino.common.briaapi.EventHandler
import com.lanvino.common.briaapi.core.ApiEvent
import com.lanvino.common.briaapi.core.Header
import com.lanvino.common.briaapi.core.Request
import com.lanvino.common.briaapi.core.Response
import com.lanvino.common.briaapi.core.Route
import com.lanvino.common.briaapi.handlers.Event
import com.lanvino.common.briaapi.handlers.HandlerBase
import com.lanvino.common.briaapi.handlers.accounts.dtos.AccountType
import com.lanvino.common.briaapi.handlers.accounts.dtos.AccountsRequest
import com.lanvino.common.briaapi.handlers.accounts.dtos.AccountsResponse
import com.lanvino.common.controller.accounts.core.AccountsChangeInfo
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsChangeObserver
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter
import com.lanvino.common.controller.provisioning.core.EProvisioningState
import com.lanvino.common.controller.provisioning.core.IProvisioning
import com.lanvino.common.controller.provisioning.core.IProvisioningObserver
import com.lanvino.common.controller.provisioning.core.ProvisioningError
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType
import org.simpleframework.xml.core.Persister

internal class AccountsHandler(
    eventHandler: EventHandler, val iAccounts: IAccounts, val iProvisioning: IProvisioning
) : HandlerBase(eventHandler), IAccountsChangeObserver, IProvisioningObserver {
    override val routes: List<Route>

    init {
        iAccounts.attachChangeObserver(this)
        iProvisioning.attachObserver(this)
        // The single route binds statusAccount as a function reference, so requests to
        // /status/account reach this instance.
        routes = mutableListOf(Route("/status/account", ::statusAccount))
    }

    override fun onProvisioningStateChanged() {
        // Only the LoggedIn and LoggedOut states produce an event; every other login state is
        // ignored. The event carries just its type, so clients must query for details.
        if (iProvisioning.loginState == EProvisioningState.LoggedIn || iProvisioning.loginState == EProvisioningState.LoggedOut) {
            eventHandler.onNewEvent(
                ApiEvent(
                    Header(Header.Method.POST, "/statusChange"),
                    ApiEvent.Body(Event(type = "authentication"))
                )
            )
        }
    }

    @Suppress("DEPRECATION")
    override fun onAccountsChanged(changes: AccountsChangeInfo?) {
        // A null change set produces no event.
        changes ?: return
        // Structural changes (an added or removed account, or a new primary account) always
        // notify.
        if (changes.hasAddedAccounts() || changes.hasRemovedAccounts() || changes.isPrimaryAccountChanged) {
            eventHandler.onNewEvent(
                ApiEvent(
                    Header(Header.Method.POST, "/statusChange"),
                    ApiEvent.Body(Event(type = "account"))
                )
            )
        } else if (iAccounts.primaryAccount != null
            && changes.getChangedSettings(iAccounts.primaryAccount!!).isNotEmpty()
        ) {
            // Otherwise this notifies only when a setting of the current primary account changed;
            // changes to other accounts send nothing. Both branches send the same "account" event.
            eventHandler.onNewEvent(
                ApiEvent(
                    Header(Header.Method.POST, "/statusChange"),
                    ApiEvent.Body(Event(type = "account"))
                )
            )
        }
    }

    /**
     * Provisioning errors raise no event.
     */
    override fun onProvisioningError(error: ProvisioningError?) {}

    private fun statusAccount(request: Request): Response {
        // A request without a body is rejected with 400 and no response body.
        request.body ?: return Response(
            Header(statusCode = Header.StatusCode.BAD_REQUEST_400),
            null
        )
        // The accountType element is required, so when it is missing or holds an unknown value,
        // read throws, and this method does not catch the exception.
        val req: AccountsRequest =
            Persister().read(AccountsRequest::class.java, request.body.xml)
        val response =
            iAccounts.getAccounts(switchAccountTypeToAccountFiler(req.accountType))
        // An empty result from the filtered query is reported as 400 rather than as an empty list.
        if (response.isEmpty()) return Response(
            Header(statusCode = Header.StatusCode.BAD_REQUEST_400),
            null
        )

        // Results are filtered again by EAccountType after the emptiness check. An account that
        // passes the query filter but has a different type is dropped, so the reply can still be
        // 200 with an empty list.
        return Response(
            Header(statusCode = Header.StatusCode.OK_200),
            Response.Body(
                AccountsResponse(
                    response.filter { switchAccountTypeToEAccountType(req.accountType) == it.type }
                        .map {
                            // The id is sent in its string form, type echoes the requested
                            // accountType, and isActive is reported as "registered".
                            AccountsResponse.AccountXml(
                                accountName = it.data.getStr(EAccountSetting.AccountName),
                                it.id.toString(),
                                req.accountType,
                                it.isEnabled,
                                it.isActive
                            )
                        }
                )
            )
        )
    }

    /**
     * Maps the request enum to the query filter. The when is exhaustive, so any new AccountType
     * constant must be added here.
     */
    private fun switchAccountTypeToAccountFiler(accountType: AccountType): IAccountsFilter {
        return when (accountType) {
            AccountType.sip -> AccountsFilter.SIP
            AccountType.xmpp -> AccountsFilter.XMPP
        }
    }

    /**
     * Maps the request enum to the account type compared in the response filter. It must stay
     * consistent with the query filter above.
     */
    private fun switchAccountTypeToEAccountType(accountType: AccountType): EAccountType {
        return when (accountType) {
            AccountType.sip -> EAccountType.Sip
            AccountType.xmpp -> EAccountType.Xmpp
        }
    }

}
