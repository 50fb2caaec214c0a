package com.lanvino.common.briaapi.handlers.contacts

import android.content.Context
import com.lanvino.common.briaapi.EventHandler
import com.lanvino.common.briaapi.core.Route
import com.lanvino.common.briaapi.handlers.HandlerBase
import com.lanvino.common.controller.contacts.buddy.Buddies
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.presence.OwnPresenceManager
import com.lanvino.common.controller.presence.PresenceStatuses
import com.lanvino.common.permission.PermissionChecker

/**
 * The contacts and presence part of the API. No line of the app names a request or an event of it,
 * so it serves no route and posts no event; WebApiController builds it with what it is handed.
 */
class ContactsHandler(
    eventHandler: EventHandler,
    @Suppress("UNUSED_PARAMETER") findContactByNumber: (String) -> Contact?,
    @Suppress("UNUSED_PARAMETER") getContactById: (String) -> Contact?,
    @Suppress("UNUSED_PARAMETER") permissionChecker: PermissionChecker,
    @Suppress("UNUSED_PARAMETER") buddies: Buddies,
    @Suppress("UNUSED_PARAMETER") context: Context,
    @Suppress("UNUSED_PARAMETER") ownPresenceManager: OwnPresenceManager,
    @Suppress("UNUSED_PARAMETER") presenceStatuses: PresenceStatuses
) : HandlerBase(eventHandler) {
    override val routes: List<Route> = emptyList()
}
