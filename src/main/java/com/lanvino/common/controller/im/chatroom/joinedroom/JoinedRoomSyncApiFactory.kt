package com.lanvino.common.controller.im.chatroom.joinedroom

import com.lanvino.common.controller.im.roomdb.ChatRepoImpl
import com.counterpath.sdk.XmppAccount
import java.util.concurrent.ExecutorService

/**
 * The joined-room sync of [xmppAccount] whose reads run on [executor] and whose list keeps only
 * rooms and group chats still stored in [chatRepo].
 */
fun JoinedRoomSyncApiImpl(xmppAccount: XmppAccount, executor: ExecutorService, chatRepo: ChatRepoImpl): JoinedRoomSyncApiImpl =
    JoinedRoomSyncApiImpl(xmppAccount, executor) {
        (chatRepo.getAllChatRooms() + chatRepo.getAllGroupChats()).map { it.chatKey.userAtDomain }
    }
