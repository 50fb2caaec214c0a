/*
 * Maps two route names to private functions, each turning a Request into a Response with a status
 * code. The status route asks messageCount once per account. By default messageCount reads
 * BriaGraph's mwi, and the constructor lets another source be passed in. The check route parses
 * the XML body with simple-xml, finds the account and leaves the call to PhoneController.
 */
package com.lanvino.common.briaapi.handlers.voicemail

import com.lanvino.common.briaapi.EventHandler
import com.lanvino.common.briaapi.core.Header
import com.lanvino.common.briaapi.core.Request
import com.lanvino.common.briaapi.core.Response
import com.lanvino.common.briaapi.core.Route
import com.lanvino.common.briaapi.handlers.HandlerBase
import com.lanvino.common.briaapi.handlers.voicemail.dtos.CheckVoiceMailRequest
import com.lanvino.common.briaapi.handlers.voicemail.dtos.VoiceMail
import com.lanvino.common.briaapi.handlers.voicemail.dtos.VoiceMailResponse
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.mwi.Mwi
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.modules.BriaGraph
import org.simpleframework.xml.core.Persister

/**
 * Serves /status/voiceMail (the waiting messages of every account, as the MWI subscriptions
 * report them) and /checkVoiceMail (calls the voicemail number of the given account).
 */
class VoiceMailHandler(
    eventHandler: EventHandler,
    private val iAccounts: IAccounts,
    private val phoneController: PhoneController,
    private val messageCount: (Account) -> Mwi.MessageCount = { BriaGraph.mwi.getCountOfNewMessagesFor(it) }
) : HandlerBase(eventHandler) {

    // The list is built once, at construction.
    override val routes: List<Route> = listOf(
        Route("/status/voiceMail") { voiceMailStatus(it) },
        Route("/checkVoiceMail") { checkVoiceMail(it) }
    )

    private fun voiceMailStatus(request: Request): Response {
        // The body's content is never read; only a missing body is refused.
        if (request.body == null) return Response(Header(statusCode = Header.StatusCode.BAD_REQUEST_400))
        // "Some" means the server said messages wait without saying how many: counted as one.
        val entries = iAccounts.accounts.map { account ->
            val count = when (val c = messageCount(account)) {
                // As an example, Exactly(5) gives 5 and None gives 0.
                Mwi.MessageCount.None -> 0
                Mwi.MessageCount.Some -> 1
                is Mwi.MessageCount.Exactly -> c.value
            }
            // There is one entry for every account, with no filter, so disabled accounts are
            // listed too.
            VoiceMail(account.id, account.getStr(EAccountSetting.AccountName), count)
        }
        return Response(Header(statusCode = Header.StatusCode.OK_200), Response.Body(VoiceMailResponse(entries)))
    }

    /** 404 for an unknown account id; 400 when the body is missing or the call cannot be placed. */
    private fun checkVoiceMail(request: Request): Response {
        val body = request.body ?: return Response(Header(statusCode = Header.StatusCode.BAD_REQUEST_400))
        // A body that does not parse makes read throw, and this function does not catch it.
        val req = Persister().read(CheckVoiceMailRequest::class.java, body.xml)
        // Takes the first account whose id equals the requested one.
        val account = iAccounts.accounts.firstOrNull { it.id == req.accountId }
            ?: return Response(Header(statusCode = Header.StatusCode.NOT_FOUND_404))
        // A null result counts as success; any other value is answered with 400.
        val error = phoneController.callVoiceMail(account)
        return Response(Header(statusCode = if (error == null) Header.StatusCode.OK_200 else Header.StatusCode.BAD_REQUEST_400))
    }
}
