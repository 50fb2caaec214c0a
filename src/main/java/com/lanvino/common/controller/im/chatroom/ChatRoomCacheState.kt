package com.lanvino.common.controller.im.chatroom

/**
 * Where a cached room chat is on its way into the room. The JOINED_ states count as joined:
 * SYNCED rooms are in the account's joined-room list, WAITING_FOR_SYNC rooms (just created) are not
 * there yet, NOT_SYNCABLE rooms (collaboration chats) are never put there.
 */
enum class ChatRoomCacheState {
    /** An invitation came in; the room is accepted once its info arrives. */
    INVITED,
    /** The user asked to join; the join is sent once the room info arrives. */
    WAITING_TO_JOIN,
    /** The room is in the account's joined-room list; it is rejoined once its info arrives. */
    WAITING_TO_JOIN_FROM_SYNC,
    JOINED_WAITING_FOR_SYNC,
    JOINED_SYNCED,
    JOINED_NOT_SYNCABLE;

    val isJoined: Boolean
        get() = this == JOINED_WAITING_FOR_SYNC || this == JOINED_SYNCED || this == JOINED_NOT_SYNCABLE
}
