package com.lanvino.voip.ui.main.im.chatroom.mentions

import com.lanvino.common.controller.contacts.buddy.XmppBuddy

/**
 * One suggestion of the mention list: a room member ([buddy]) or a well-known mention ([atItem]);
 * exactly one of them is set.
 */
class ChatRoomMentionItem(val buddy: XmppBuddy?, val atItem: ChatRoomMentionAtItem?) {
    init {
        require((buddy == null) != (atItem == null)) { "A mention item is either a buddy or a well-known mention" }
    }
}
