/*
 * Bundles a group room id with the credentials and account used for it.
 */
package com.lanvino.common.controller.im.xmppgroup

import com.lanvino.common.controller.im.v2.Jid
import com.counterpath.sdk.XmppAccount

data class CollabChatInfo(val roomId:Jid, val username:String, val password:String, val account:XmppAccount)
