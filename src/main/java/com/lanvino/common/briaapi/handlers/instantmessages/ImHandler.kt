package com.lanvino.common.briaapi.handlers.instantmessages

import android.content.Context
import android.content.Intent
import com.lanvino.common.briaapi.EventHandler
import com.lanvino.common.briaapi.core.Header
import com.lanvino.common.briaapi.core.Request
import com.lanvino.common.briaapi.core.Response
import com.lanvino.common.briaapi.core.Route
import com.lanvino.common.briaapi.handlers.HandlerBase
import com.lanvino.common.briaapi.handlers.accounts.dtos.AccountType
import com.lanvino.common.briaapi.handlers.instantmessages.dtos.ImRequest
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.uireusable.datatypes.ChatInitializer
import org.simpleframework.xml.core.Persister

/**
 * Serves /im: opens the conversation screen with the given address, through the first active
 * account of the asked kind (404 when there is none).
 */
class ImHandler(
    eventHandler: EventHandler,
    private val context: Context,
    private val iAccounts: IAccounts
) : HandlerBase(eventHandler) {

    override val routes: List<Route> = listOf(Route("/im") { startIm(it) })

    private fun startIm(request: Request): Response {
        val body = request.body ?: return Response(Header(statusCode = Header.StatusCode.BAD_REQUEST_400))
        val req = Persister().read(ImRequest::class.java, body.xml)
        if (req.address.isBlank()) return Response(Header(statusCode = Header.StatusCode.BAD_REQUEST_400))
        val (filter, accountType, chatType) = when (req.type) {
            AccountType.sip -> Triple(AccountsFilter.SIP, EAccountType.Sip, ChatType.SIP)
            AccountType.xmpp -> Triple(AccountsFilter.XMPP, EAccountType.Xmpp, ChatType.XMPP)
        }
        val account = iAccounts.getAccounts(filter).firstOrNull { it.isActive }
            ?: return Response(Header(statusCode = Header.StatusCode.NOT_FOUND_404))
        val buddyKey = BuddyKeyUtils.getNewBuddyKey(accountType, account.userAtDomain, req.address.trim())
        context.startActivity(
            Intent(ACTION_START_CHAT).setPackage(context.packageName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(ChatInitializer.KEY_CONVERSATION_TYPE, chatType.typeId)
                .putStringArrayListExtra(ChatInitializer.KEY_BUDDY_IDS, arrayListOf(buddyKey))
        )
        return Response(Header(statusCode = Header.StatusCode.OK_200))
    }

    companion object {
        private const val ACTION_START_CHAT = "com.lanvino.voip.action.START_CHAT"
    }
}
