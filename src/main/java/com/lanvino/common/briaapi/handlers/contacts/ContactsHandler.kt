package com.lanvino.common.briaapi.handlers.contacts

import android.Manifest
import android.content.Context
import com.lanvino.common.briaapi.EventHandler
import com.lanvino.common.briaapi.core.ApiEvent
import com.lanvino.common.briaapi.core.Header
import com.lanvino.common.briaapi.core.Request
import com.lanvino.common.briaapi.core.Response
import com.lanvino.common.briaapi.core.Route
import com.lanvino.common.briaapi.handlers.Event
import com.lanvino.common.briaapi.handlers.HandlerBase
import com.lanvino.common.briaapi.handlers.contacts.dtos.ContactRequest
import com.lanvino.common.briaapi.handlers.contacts.dtos.ContactResponse
import com.lanvino.common.briaapi.handlers.contacts.dtos.PresenceResponse
import com.lanvino.common.briaapi.handlers.contacts.dtos.PresenceXml
import com.lanvino.common.controller.contacts.buddy.Buddies
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.presence.EPresenceStatus
import com.lanvino.common.controller.presence.OwnPresence
import com.lanvino.common.controller.presence.OwnPresenceManager
import com.lanvino.common.controller.presence.PresenceStatuses
import com.lanvino.common.permission.PermissionChecker
import org.simpleframework.xml.core.Persister

/**
 * Serves /status/contact (a contact found by number or id, with its presence), /status/presence
 * and /presence (the user's own presence, read and set), and posts a "contact" /statusChange
 * event when the buddy list or a buddy's presence changes.
 */
class ContactsHandler(
    eventHandler: EventHandler,
    private val findContactByNumber: (String) -> Contact?,
    private val getContactById: (String) -> Contact?,
    private val permissionChecker: PermissionChecker,
    private val buddies: Buddies,
    @Suppress("unused") context: Context,
    private val ownPresenceManager: OwnPresenceManager,
    private val presenceStatuses: PresenceStatuses
) : HandlerBase(eventHandler) {

    override val routes: List<Route> = listOf(
        Route("/status/contact") { contactStatus(it) },
        Route("/status/presence") { presenceStatus() },
        Route("/presence") { setPresence(it) }
    )

    private val buddiesObserver = object : Buddies.IObserver {
        override fun onBuddyListUpdated() = changed()
        override fun onBuddyPresenceChanged(buddy: Buddy) = changed()
        override fun onBuddyRemoved(buddy: Buddy) = changed()
    }

    init {
        buddies.observable.attachWeakObserver(buddiesObserver)
    }

    override fun dispose() {
        buddies.observable.detachObserver(buddiesObserver)
        super.dispose()
    }

    private fun changed() {
        eventHandler.onNewEvent(ApiEvent(Header(Header.Method.POST, "/statusChange"), ApiEvent.Body(Event("contact"))))
    }

    /**
     * 400 without a body, without a number or id, or without the permission to read contacts;
     * 404 when no contact matches (the lookups answer null, or a contact without id).
     */
    private fun contactStatus(request: Request): Response {
        val body = request.body ?: return Response(Header(statusCode = Header.StatusCode.BAD_REQUEST_400))
        if (!permissionChecker.isPermissionGranted(Manifest.permission.READ_CONTACTS)) {
            return Response(Header(statusCode = Header.StatusCode.BAD_REQUEST_400))
        }
        val req = Persister().read(ContactRequest::class.java, body.xml)
        val contact = when {
            !req.contactId.isNullOrBlank() -> getContactById(req.contactId!!.trim())
            !req.number.isNullOrBlank() -> findContactByNumber(req.number!!.trim())
            else -> return Response(Header(statusCode = Header.StatusCode.BAD_REQUEST_400))
        }
        if (contact == null || contact.id.isEmpty()) return Response(Header(statusCode = Header.StatusCode.NOT_FOUND_404))
        val presence = contact.presence
        return Response(
            Header(statusCode = Header.StatusCode.OK_200),
            Response.Body(
                ContactResponse(
                    contactId = contact.id,
                    displayName = contact.displayName.orEmpty(),
                    numbers = contact.allPhoneNumbers.map { it.number },
                    presence = (presence?.status ?: EPresenceStatus.Unknown).name,
                    note = presence?.note.orEmpty()
                )
            )
        )
    }

    private fun presenceStatus(): Response {
        val own = ownPresenceManager.getPresence()
        return Response(
            Header(statusCode = Header.StatusCode.OK_200),
            Response.Body(PresenceResponse(own.status.name, own.realPresenceNote.orEmpty(), presenceStatuses.list.map { it.name }))
        )
    }

    /** 400 without a body or for a status the user may not choose now; a left-out note keeps the current one. */
    private fun setPresence(request: Request): Response {
        val body = request.body ?: return Response(Header(statusCode = Header.StatusCode.BAD_REQUEST_400))
        val req = Persister().read(PresenceXml::class.java, body.xml)
        val status = presenceStatuses.list.firstOrNull { it.name.equals(req.status.trim(), ignoreCase = true) }
            ?: return Response(Header(statusCode = Header.StatusCode.BAD_REQUEST_400))
        val note = req.note ?: ownPresenceManager.getPresence().realPresenceNote
        ownPresenceManager.updateAndSavePresence(OwnPresence(status, note))
        return Response(Header(statusCode = Header.StatusCode.OK_200))
    }
}
