package com.lanvino.common.controller.im.chatroom.joinedroom

import com.lanvino.common.controller.im.v2.Jid

/**
 * One room of the account's joined-room list. Times are in seconds. [notification] holds the
 * notification level as PrivateStorageJoinedRoomsParser writes it; an empty [roomName] means the
 * name is not known. Entries are one per room: they are matched by the room's user@domain.
 */
data class JoinedRoomData(
    val roomJid: Jid,
    val roomCreator: String = "",
    val joinTime: Long = 0L,
    val lastViewed: Long = 0L,
    val roomName: String = "",
    val notification: String = "",
    val isGroupChat: Boolean = false,
    val lastViewedMsgId: String = ""
) {
    /** The room's address. */
    val jid: Jid
        get() = roomJid

    /** Whether this entry and [other] are about the same room. */
    fun isSameRoom(other: JoinedRoomData): Boolean = roomJid.userAtDomain == other.roomJid.userAtDomain
}
