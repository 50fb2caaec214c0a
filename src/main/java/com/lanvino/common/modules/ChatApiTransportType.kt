/*
 * Decides the ChatType of an incoming SIP message from its account, remote address and SIP
 * headers, passing all three unchanged to BriaGraph.resolveIncomingMessageTypeForSipTransport.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.counterpath.sdk.pb.Account.SipHeader

object ChatApiTransportType : (Account, String, List<SipHeader>) -> ChatType {
    override fun invoke(account: Account, remoteAddress: String, headers: List<SipHeader>): ChatType =
            BriaGraph.resolveIncomingMessageTypeForSipTransport(account, remoteAddress, headers)
}
