/*
 * Holds one cached chat's identifiers and a flag telling whether saving it to the database has
 * started for its current conversation id.
 */
package com.lanvino.common.controller.im.xmpp

import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.XmppChat

class XmppChatInfo(xmppChat: XmppChat, buddy:String, xmppAccount: XmppAccount, accountId: String) {
    companion object {
        val INVALID_CONVERSATION_ID:Long = -1
    }

    var accountId :String = accountId
    var xmppAccount :XmppAccount = xmppAccount
    var xmppChat: XmppChat? = xmppChat
    var buddy :String? = buddy

    var isDbSavingInitiated :Boolean = false ; private set

    var conversationId : Long = INVALID_CONVERSATION_ID
        set(value) {
            field = value
            // A new id clears the flag, so saving restarts for that id.
            isDbSavingInitiated = false
        }

    fun dbSavinginitiated() {
        isDbSavingInitiated = true
    }
}
