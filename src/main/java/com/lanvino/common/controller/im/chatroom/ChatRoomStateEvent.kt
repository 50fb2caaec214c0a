package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.controller.im.v2.Jid

/** The cache state of the room [key] changed to [state]. */
data class ChatRoomStateEvent(val key: Jid, val state: ChatRoomCacheState)
