package com.lanvino.voip.ui.main.im.chatroom.members

/**
 * The chat room member list.
 */
class ChatRoomMembersAdapter {

    /**
     * What the member list draws with, about the room: whether it is public, a group chat (not a
     * persistent room) and owned by the user (only an owner may remove members).
     */
    class State(
        var publicRoom: Boolean = false,
        var isGroupChat: Boolean = false,
        var isOwner: Boolean = false
    )
}
