package com.lanvino.common.controller.im.chatroom.joinedroom

/** The fields of a joined-room entry that can be changed on their own (JoinedRoomSyncApiImpl.updateField). */
enum class JoinRoomStorageField {
    ROOM_NAME,
    NOTIFICATION
}
