package com.lanvino.voip.ui.main.contacts

import com.lanvino.common.controller.contacts.buddy.SipBuddy
import com.lanvino.common.modules.BriaGraph

/**
 * The identifier of the account a SIP buddy is reached through: the registered SIP account, with
 * IM presence, whose domain is the buddy's server. Null when there is none.
 */
internal val SipBuddy.accountId: String?
    get() = BriaGraph.sipBuddyAccounts.findRegisteredAccountForServer(key.server).asNullable()?.identifier
